package packet;

/**
 * CogNamer packet of type 3 (ack, sent by a device when it boots).
 */
public class AckPacket extends Packet {
    public AckPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 3;
    }
}
