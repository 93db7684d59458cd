package tlv;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Record 0x28: a time value, an unsigned 32-bit number read little-endian like the codec's other
 * fixed-size numbers.
 */
public class TimeRecord extends TlvRecord {
    public TimeRecord() {
        // readRecord stores the type code only for unknown types.
        this.type = 0x28;
    }

    /**
     * The time value; data shorter than 4 bytes gives 0.
     */
    public long getTime() {
        try {
            return readUInt32(new ByteArrayInputStream(data));
        } catch (IOException e) {
            // an in-memory stream does not fail
            return 0;
        }
    }
}
