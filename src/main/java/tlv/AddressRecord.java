package tlv;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Record 0x23: the device's IP address as raw bytes in network order (4 for IPv4).
 */
public class AddressRecord extends TlvRecord {
    public AddressRecord() {
        // readRecord stores the type code only for unknown types.
        this.type = 0x23;
    }

    /**
     * The address, or null when the value is neither 4 nor 16 bytes long. It does not throw,
     * because the device constructor that calls it declares no exceptions.
     */
    public InetAddress getAddress() {
        try {
            return InetAddress.getByAddress(data);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
