package tlv;

/**
 * Record of type 0x00, which discovery reads past without using its value.
 */
public class RecordType0 extends TlvRecord {
    public RecordType0() {
        // readRecord stores the type code only for unknown types.
        this.type = 0x00;
    }
}
