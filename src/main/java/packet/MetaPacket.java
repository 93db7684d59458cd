package packet;

/**
 * CogNamer packet of type 6 (meta data).
 */
public class MetaPacket extends Packet {
    public MetaPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 6;
    }
}
