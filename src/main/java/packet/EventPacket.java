package packet;

/**
 * CogNamer packet of type 8 (event).
 */
public class EventPacket extends Packet {
    public EventPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 8;
    }
}
