package tlv;

import java.nio.charset.StandardCharsets;

/**
 * Record 0x22: the device name as UTF-8 text; the record length delimits it.
 */
public class StringRecord extends TlvRecord {
    public StringRecord() {
        // readRecord stores the type code only for unknown types.
        this.type = 0x22;
    }

    /**
     * The whole value as UTF-8 text; empty data gives "".
     */
    public String getValue() {
        return new String(data, StandardCharsets.UTF_8);
    }
}
