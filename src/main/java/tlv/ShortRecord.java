/*
 * Stores an int as two big-endian bytes; e.g. setValue(300) stores 1 and 44, and getValue rebuilds
 * 1 << 8 | 44 = 300.
 */
package tlv;

public class ShortRecord extends TlvRecord {
    public ShortRecord() {this.type = 0x20;}
    public ShortRecord(int val) {this(); setValue(val);}
    
    public int getValue() {
        return (data[0] & 0xff) << 8 | (data[1] & 0xff);
    }

    public void setValue(final int val) {
        data = new byte[2];
        data[0] = (byte) (val / 256);
        data[1] = (byte) (val % 256);
    }
}
