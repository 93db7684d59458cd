package tlv;

/**
 * Record 0x27: the device's description, UTF-8 text like StringRecord.
 */
public class DescriptionRecord extends StringRecord {
    public DescriptionRecord() {
        this.type = 0x27;
    }

    /**
     * The device's description; empty data gives "".
     */
    public String getDescription() {
        return getValue();
    }
}
