package tlv;

/**
 * Record 0x25: the device's model, UTF-8 text like StringRecord.
 */
public class ModelRecord extends StringRecord {
    public ModelRecord() {
        this.type = 0x25;
    }

    /**
     * The device's model; empty data gives "".
     */
    public String getModel() {
        return getValue();
    }
}
