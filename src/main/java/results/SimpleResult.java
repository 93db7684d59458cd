package results;

import java.util.Date;

/**
 * Class which tracks one specific result.
 */
public class SimpleResult {

    /** Key to identify this set of data. */
    private ResultKey key;

    /** Object describing result value. */
    private Object value;

    /** Cached version of the TEXT format of the result value. */
    private String cachedText;

    /**
     * False only when the value is null.
     */
    private boolean present;
    private Date timestamp;

    public SimpleResult(ResultKey key, Object value, Date timestamp) {
        this.key = key;
        setValue(value, timestamp);
    }

    /**
     * Getter for the result key.
     *
     * @return Key to this object.
     */
    public ResultKey getKey() {
        return key;
    }

    /**
     * Does this field indicate that the result is present? A result may be explicitly emptied if unnecessary.
     * @return boolean - whether this result is present.
     */
    public boolean isPresent() {
        return present;
    }

    /**
     * Check the timestamp of this result.
     * @return Date - timestamp of this result.
     */
    public Date getTimestamp() {
        return this.timestamp;
    }

    /**
     * Getter to obtain the byte[] version of the result value.
     * @return byte[] with image bytes.
     */
    public byte[] getImageBytes() {
        // Throws ClassCastException when the value is not a byte[]. A null value gives null.
        return (byte[]) value;
    }

    public void setValue(Object newValue, Date timestamp) {
        this.value = newValue;
        // Cleared so that getText reflects the new value.
        this.cachedText = null;
        if (newValue != null) {
            this.present = true;
            this.timestamp = timestamp;
        } else {
            this.present = false;
            // A null value gets the epoch as its timestamp, so the next expiry tick treats it as
            // older than any cutoff.
            this.timestamp = new Date(0);
        }
    }

    /**
     * Get the result in string format.
     * @return String containing the result value.
     */
    public String getText() {
        // If it is already cached, return it.
        if (cachedText != null) {
            return cachedText;
        }

        // If the value is null, return empty string.
        if (value == null) {
            // Caching "" spares later calls the null check.
            cachedText = "";
            return cachedText;
        }

        // Cache and return the toString() of the value.
        cachedText = value.toString();
        return cachedText;
    }
}
