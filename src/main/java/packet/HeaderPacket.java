package packet;

/**
 * CogNamer packet of type 0 (header).
 */
public class HeaderPacket extends Packet {
    public HeaderPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 0;
    }
}
