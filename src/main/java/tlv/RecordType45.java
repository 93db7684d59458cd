package tlv;

/**
 * Record of type 0x2D, which discovery reads past without using its value.
 */
public class RecordType45 extends TlvRecord {
    public RecordType45() {
        // readRecord stores the type code only for unknown types.
        this.type = 0x2D;
    }
}
