/*
 * Reads and writes type-length-value records. readRecord decodes two varints from a stream, reads
 * exactly that many value bytes, builds the record class for the type and attaches the bytes with
 * setData; toBytes writes the same layout back. Subclasses interpret data themselves, some by
 * copying it into a LinkedList and consuming it front first with takeBytes and takeString. A
 * failure while reading the header or value makes readRecord return null rather than throw; a
 * truncated value leaves the stream partly consumed.
 */
package tlv;

import discovery.PrimitiveCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class TlvRecord extends PrimitiveCodec {
    /*
      record:  <type varint> <length varint> <value bytes>
    */

    protected int type;
    /**
     * Raw value bytes, stored by reference as passed to setData; subclass getters parse them on
     * each call.
     */
    protected byte[] data;

    protected TlvRecord() {}

    public static TlvRecord readRecord(final InputStream stream) {
        TlvRecord rec;
        int type;
        int len;

        try {
            type = (int) PrimitiveCodec.readVarInt(stream);
            // Both varints are cast from long to int; a negative length is rejected below.
            len = (int) PrimitiveCodec.readVarInt(stream);
        } catch (Exception e) {
            return null;
        }

        if (len < 0) {
            return null;
        }

        final byte[] data;

        try {
            data = readValue(stream, len);
        } catch (Exception e) {
            return null;
        }

        // readValue returns null when the stream ends before len bytes arrive.
        if (data == null) {
            return null;
        }

        // Only the default branch stores the read type. Each record class sets its own code in
        // its constructor.
        switch (type) {
            case 0x00:
                rec = new RecordType0();
                break;
            case 0x01:
                rec = new RecordType1();
                break;
            case 0x02:
                rec = new RecordType2();
                break;
            case 0x20: // 16-bit unsigned int value (big endian)
                rec = new ShortRecord();
                break;
            case 0x21: // MAC address value (byte array)
                rec = new MacAddressRecord();
                break;
            case 0x22:
                rec = new StringRecord();
                break;
            case 0x23:
                rec = new AddressRecord();
                break;
            case 0x24: // network configuration
                rec = new NetworkConfigRecord();
                break;
            case 0x25:
                rec = new ModelRecord();
                break;
            case 0x26:
                rec = new SerialRecord();
                break;
            case 0x27:
                rec = new DescriptionRecord();
                break;
            case 0x28:
                rec = new TimeRecord();
                break;
            case 0x29:
                rec = new RecordType41();
                break;
            case 0x2A:
                rec = new RecordType42();
                break;
            case 0x2B: // name/value map
                rec = new MapRecord();
                break;
            case 0x2C:
                rec = new RecordType44();
                break;
            case 0x2D:
                rec = new RecordType45();
                break;
            // Unknown types stay a plain TlvRecord, so their code and bytes still round-trip
            // through toBytes.
            default: 
               rec = new TlvRecord();
               rec.type = type;
        }

        rec.setData(data);        

        return rec;
    }

    private static byte[] readValue(final InputStream stream, final int len) throws IOException {
        // Reading in chunks of at most 4096 bytes avoids allocating a large declared length up
        // front; len 10000 takes at least three reads (4096, 4096, 1808), and len 0 returns an
        // empty array.
        final byte[] buffer = new byte[Math.min(len, 4096)];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = len;
        while (remaining > 0) {
            // read may return fewer bytes than requested; the loop continues until remaining
            // reaches 0.
            final int n = stream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) return null;
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public int getType() {return type;}

    public void setData(byte[] data) {
        this.data = data;
    }
    
    public int getDataLength() {
        return (data != null) ? data.length : 0;
    }

    public byte[] toBytes() {
        final byte[] type = PrimitiveCodec.encodeVarInt(this.type);
        // The length field comes from the data array itself, so it matches the bytes copied after
        // it.
        final byte[] length = PrimitiveCodec.encodeVarInt(getDataLength());
        final byte[] result = new byte[type.length + length.length + data.length];

        System.arraycopy(type, 0, result, 0, type.length);
        System.arraycopy(length, 0, result, type.length, length.length);
        System.arraycopy(data, 0, result, type.length + length.length, data.length);

        return result;
    }

    /**
     * Consumes len bytes from the front of the list; if the list runs out, pollFirst returns null
     * and unboxing it throws NullPointerException.
     */
    protected static byte[] takeBytes(LinkedList<Byte> data, int len) {
        byte[] result = new byte[len];
        for (int n = 0; n < len; n++) result[n] = data.pollFirst().byteValue();
        return result;
    }

    protected static String takeString(LinkedList<Byte> data) {
        // The length prefix is one unsigned byte, so strings are 0..255 bytes long; a prefix of
        // 0x05 followed by "host1" yields "host1".
        int len = data.pollFirst().byteValue() & 0xff;
        byte[] bytes = takeBytes(data, len);
        try {
            return new String(bytes, "US-ASCII");
        } catch (Exception e) {
            return "";
        }
    }
}
