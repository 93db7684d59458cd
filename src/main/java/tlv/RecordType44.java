package tlv;

/**
 * Record of type 0x2C, which discovery reads past without using its value.
 */
public class RecordType44 extends TlvRecord {
    public RecordType44() {
        // readRecord stores the type code only for unknown types.
        this.type = 0x2C;
    }
}
