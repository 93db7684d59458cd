package packet;

/**
 * A type 1 reply, the hello with which a device answers a discovery request.
 */
public class HelloPacket extends ReplyPacket {
}
