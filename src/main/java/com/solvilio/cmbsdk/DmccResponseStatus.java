package com.solvilio.cmbsdk;

/**
  Status codes returned by reader in response packets.

  Error string descriptions in English language.
 */
public enum DmccResponseStatus {

    /**
     * DMCC status code is invalid.
     */
    INVALID_STATUS_CODE(-1),

    /**
      No error.
     */
    NO_ERROR(0),

    /**
      Read string event.
     */
    READ_STRING(1),

    /**
      Auto-response event received.
     */
    AUTO_RESPONSE(2),

    /**
     XML result event.
     */
    XML_RESULT(3),

    /**
     XML statistics event.
     */
    XML_STATISTICS(4),

    /**
     Image event.
     */
    IMAGE(5),

    /**
     Image graphics event.
     */
    IMAGE_GRAPHICS(6),

    /**
     Training result event.
     */
    TRAINIG_RESULT(7),

    /**
     Autobright event.
     */
    AUTO_TRAIN_BRIGHT(8),

    /**
     Auto train string event.
     */
    AUTO_TRAIN_STRING(9),

    /**
     Code quality data event.
     */
    CODE_QUALITY_DATA(10),

    /**
     Autofocus event.
     */
    AUTO_TRAIN_FOCUS(11),

    /**
     Status event.
     */
    STATUS_EVENT(12),

    /**
      Error: undefined error.
     */
    UNDEFINED_ERROR(100, "Undefined error"),

    /**
      Error: invalid command.
     */
    INVALID_COMMAND(101, "Invalid command"),


    /**
      Error: invalid parameter/feature not available
     */
    INVALID_PARAM_OR_MISSING_FEATURE(102, "DMCC Parameter is invalid or this feature is not available"),

    /**
      Error: incorrect checksum.
     */
    INCORRECT_CHECKSUM(103, "Incorrect checksum"),

    /**
      Error: Parameter rejected.
     */
    PARAMETER_REJECTED(104, "DMCC Parameter is rejected"),

    /**
      Error: reader offline.
     */
    READER_OFFLINE(105, "Reader is offline");

    /**
     * Wire code carried by a reader response packet. Codes 0 to 12 are event types, codes 100 and
     * above are errors, and -1 marks a code that is not recognized.
     */
    private final int value;
    private String description;

    /**
     * Used for the non-error codes, so their description stays null.
     */
    DmccResponseStatus(int value) {
        this.value = value;
    }

    DmccResponseStatus(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Error codes print their English text. All other codes print the bare number, so
        // READ_STRING prints "1".
        return description != null ? description : String.valueOf(this.value);
    }
}
