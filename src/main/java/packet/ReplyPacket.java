package packet;

/**
 * CogNamer packet of type 1 (a device's reply to a request).
 */
public class ReplyPacket extends Packet {
    public ReplyPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 1;
    }
}
