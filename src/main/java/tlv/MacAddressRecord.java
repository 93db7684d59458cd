/*
 * Holds a MAC address as raw bytes under type 0x21. formatMac renders each byte as two lowercase
 * hex digits joined by colons, e.g. {0x00,0x1A,0xFF} gives "00:1a:ff"; empty or null data gives
 * "".
 */
package tlv;

public class MacAddressRecord extends TlvRecord {
    public MacAddressRecord() {
        this(new byte[0]);
    }

    public MacAddressRecord(final byte[] data) {
        this.type = 0x21;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String formatMac() {
        final StringBuilder buffer = new StringBuilder(18);
    
        if (data != null) {
            for (byte b : data) {
                if (buffer.length() > 0) buffer.append(':');
                buffer.append(String.format("%02x", b));
            }
        }
        return buffer.toString();
    }
}
