package tlv;

/**
 * Record of type 0x01, which discovery reads past without using its value.
 */
public class RecordType1 extends TlvRecord {
    public RecordType1() {
        // readRecord stores the type code only for unknown types.
        this.type = 0x01;
    }
}
