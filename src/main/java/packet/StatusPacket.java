package packet;

/**
 * CogNamer packet of type 4 (status).
 */
public class StatusPacket extends Packet {
    public StatusPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 4;
    }
}
