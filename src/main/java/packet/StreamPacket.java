package packet;

/**
 * CogNamer packet of type 11 (stream).
 */
public class StreamPacket extends Packet {
    public StreamPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 11;
    }
}
