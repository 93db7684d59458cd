package packet;

/**
 * CogNamer packet of type 7 (probe).
 */
public class ProbePacket extends Packet {
    public ProbePacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 7;
    }
}
