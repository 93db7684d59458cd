/*
 * Decodes the record's value as a run of entries into a new HashMap. Each entry is a varint name
 * length, a name of that many bytes, then a value read by readUInt16. Empty data yields an empty
 * map.
 */
package tlv;

import discovery.PrimitiveCodec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MapRecord extends TlvRecord {
    public MapRecord() {this.type = 0x2B;}

    public Map<String, Long> getEntries() {
        final Map<String, Long> map = new HashMap<String, Long>();

        final InputStream stream = new ByteArrayInputStream(data);

        try {
            int len;
            String name;
            long value;
            while (stream.available() > 0) {
                len = (int) PrimitiveCodec.readVarInt(stream);
                // A zero length ends the list even if bytes remain.
                if (len == 0) break;

                name = PrimitiveCodec.readString(stream, len);
                value = PrimitiveCodec.readUInt16(stream);
                // A repeated name keeps the later value.
                map.put(name, value);
            }
        } catch (Exception e) {
            // Any decoding error discards the entries read so far, so callers must handle null as
            // well as an empty map.
            return null;
        }

        return map;
    }
}
