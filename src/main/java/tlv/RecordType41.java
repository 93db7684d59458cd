package tlv;

/**
 * Record of type 0x29, which discovery reads past without using its value.
 */
public class RecordType41 extends TlvRecord {
    public RecordType41() {
        // readRecord stores the type code only for unknown types.
        this.type = 0x29;
    }
}
