package packet;

/**
 * CogNamer packet of type 2 (a discovery request, broadcast by the discoverer).
 */
public class RequestPacket extends Packet {
    public RequestPacket() {
        // Packet.parse stores the type number only for unknown types.
        this.type = 2;
    }
}
