package discovery;

/**
 * Brings the address bytes of a CogNamer record into the order InetAddress.getByAddress expects.
 */
public class AddressBytes {

    /**
     * Works in place on the given bytes. Records carry addresses as a raw in_addr, already in
     * network order (the same layout as the address record 0x23), so the bytes stay as they are.
     */
    public static void normalize(byte[] address) {
    }
}
