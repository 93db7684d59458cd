package packet;

/**
 * CogNamer packet of type 9 (notification).
 */
public class NotifyPacket extends Packet {
    public NotifyPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 9;
    }
}
