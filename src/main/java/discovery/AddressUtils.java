package discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Conversions of IPv4 addresses that Android hands out as int values.
 */
public class AddressUtils {

    /**
     * Turns an address int as WifiInfo.getIpAddress() gives it, first octet in the low byte, into
     * an InetAddress: 0x0100007f gives 127.0.0.1.
     */
    public static InetAddress toInetAddress(int address) throws UnknownHostException {
        byte[] bytes = {(byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >>> 24)};
        return InetAddress.getByAddress(bytes);
    }
}
