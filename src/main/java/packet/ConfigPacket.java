package packet;

/**
 * CogNamer packet of type 5 (configuration).
 */
public class ConfigPacket extends Packet {
    public ConfigPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 5;
    }
}
