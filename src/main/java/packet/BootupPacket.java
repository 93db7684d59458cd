package packet;

/**
 * A type 3 ack, the announcement a device sends when it boots.
 */
public class BootupPacket extends AckPacket {
}
