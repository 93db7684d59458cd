package tlv;

/**
 * Record of type 0x2A, which discovery reads past without using its value.
 */
public class RecordType42 extends TlvRecord {
    public RecordType42() {
        // readRecord stores the type code only for unknown types.
        this.type = 0x2A;
    }
}
