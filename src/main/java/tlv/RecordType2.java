package tlv;

/**
 * Record of type 0x02, which discovery reads past without using its value.
 */
public class RecordType2 extends TlvRecord {
    public RecordType2() {
        // readRecord stores the type code only for unknown types.
        this.type = 0x02;
    }
}
