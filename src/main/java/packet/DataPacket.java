package packet;

/**
 * CogNamer packet of type 10 (data).
 */
public class DataPacket extends Packet {
    public DataPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 10;
    }
}
