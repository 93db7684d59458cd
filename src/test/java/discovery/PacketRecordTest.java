/*
 * Checks the wire rules of CogNamer discovery packets and TLV records using hand-written hex.
 * Encoding a request and parsing headers show which type byte maps to which Packet subclass and
 * which headers are rejected. Reading one-byte-code, zero-length records shows that every listed
 * record code survives. A full reply shows a device built from mixed records, and single records
 * show how numbers and names are decoded. The hex helper feeds both Packet.parse and the record
 * readers.
 */
package discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;

import packet.BootupPacket;
import packet.HelloPacket;
import packet.Packet;
import packet.ReplyPacket;
import packet.RequestPacket;
import tlv.MapRecord;
import tlv.NetworkConfigRecord;
import tlv.ShortRecord;
import tlv.TimeRecord;
import tlv.TlvRecord;

/** The CogNamer packet and record rules discovery rests on. */
public class PacketRecordTest {

    /**
     * Spaces are only for readability; each pair of hex digits becomes one byte, so "2002 0500"
     * gives four bytes, and an odd trailing digit is ignored by the integer division.
     */
    private static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static Packet parse(String s) {
        byte[] b = hex(s);
        return Packet.parse(b, b.length);
    }

    @Test
    public void packetHeader() {
        RequestPacket request = new RequestPacket();
        request.getAttributes().add(new ShortRecord(1280));
        byte[] wire = request.encode();
        // 1280 is 0x0500, sent as code 0x20, length 02 and the bytes 05 00; the header's third
        // byte 02 is the one that parses back as a RequestPacket.
        assertArrayEquals(hex("43474e4d 04 00 02 00 04 20020500"), wire);
        assertTrue(Packet.parse(wire, wire.length) instanceof RequestPacket);

        assertTrue(parse("43474e4d 04 00 01 00 00") instanceof HelloPacket);
        assertTrue(parse("43474e4d 04 00 03 00 00") instanceof BootupPacket);
        // An unlisted type byte 0x14 still parses, as a packet reporting type 20.
        assertEquals(20, parse("43474e4d 04 00 14 00 00").getType());
        // Changing the last of the four leading bytes, or the fifth byte from 04 to 05, makes
        // parse return null.
        assertNull(parse("43474e4e 04 00 01 00 00"));
        assertNull(parse("43474e4d 05 00 01 00 00"));
    }

    @Test
    public void everyRecordClassKeepsItsCode() {
        int[] codes = {0x00, 0x01, 0x02, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29,
                0x2A, 0x2B, 0x2C, 0x2D, 0x30};
        for (int code : codes) {
            // Each record is its code followed by a zero length byte, so no record body is needed.
            TlvRecord rec = TlvRecord.readRecord(new ByteArrayInputStream(new byte[] {(byte) code, 0}));
            assertEquals(code, rec.getType());
        }
    }

    /** Empty or short records of every kind the device reads do not drop it; the last address wins. */
    @Test
    public void deviceFromReplyWithEveryRecord() {
        Packet reply = parse("43474e4d 04 00 01 00 00 20020500 2207 63616dc3a97261 2303 010203"
                + "21 03 001aff 2400 2500 2600 2700 2800 2b00 2304 0a000001");
        CogNamerDevice device = new CogNamerDevice((ReplyPacket) reply);
        // Seven name bytes give six characters because é takes two bytes in UTF-8; of the two 0x23
        // records, only the later four-byte one, 0a000001, shows as the address.
        assertEquals("CogNamerDevice [mName=caméra, mIpAddress=/10.0.0.1]", device.toString());
        // The device ID comes from the 0x20 record's value bytes 05 00.
        assertEquals(0x0500, device.getDeviceId());
    }

    /** Field values past a signed byte or int, and non-ASCII names, decode whole. */
    @Test
    public void fieldsDecodeUnsignedAndMultiByte() throws Exception {
        TimeRecord time = (TimeRecord) TlvRecord.readRecord(new ByteArrayInputStream(hex("2804 01000080")));
        // The bytes 01 00 00 80 are read low byte first into 0x80000001, which is above
        // Integer.MAX_VALUE and so fits only as an unsigned value in a long.
        assertEquals(0x80000001L, time.getTime());

        String host = "h".repeat(200);
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        config.write(hex("01 ffff0000 0a000001 0a000002"));
        // A length byte of 200 is above 127, so the host name comes back whole only if this byte
        // is read unsigned.
        config.write(200);
        config.write(host.getBytes("US-ASCII"));
        NetworkConfigRecord record = new NetworkConfigRecord();
        record.setData(config.toByteArray());
        assertEquals(host, record.getConfig().getHostName());

        ByteArrayOutputStream map = new ByteArrayOutputStream();
        map.write(PrimitiveCodec.encodeString("caméra"));
        map.write(hex("0500 00"));
        MapRecord names = new MapRecord();
        names.setData(map.toByteArray());
        // The 05 00 after the encoded name reads as 5, low byte first.
        assertEquals(Map.of("caméra", 5L), names.getEntries());
    }
}
