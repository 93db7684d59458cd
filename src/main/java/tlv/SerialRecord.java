package tlv;

/**
 * Record 0x26: the device's serial number, UTF-8 text like StringRecord.
 */
public class SerialRecord extends StringRecord {
    public SerialRecord() {
        this.type = 0x26;
    }

    /**
     * The device's serial number; empty data gives "".
     */
    public String getSerial() {
        return getValue();
    }
}
