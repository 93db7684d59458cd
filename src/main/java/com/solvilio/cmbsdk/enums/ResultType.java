package com.solvilio.cmbsdk.enums;

/**
 * Result types a reader can send. Each value is one bit of the DATA.RESULT-TYPE setting, so the
 * sum of a set of types is the setting's value (e.g. READ_STRING + READ_XML + IMAGE = 11).
 */
public enum ResultType {
    NONE(0),
    READ_STRING(1),
    READ_XML(2),
    XML_STATISTICS(4),
    IMAGE(8),
    IMAGE_GRAPHICS(16),
    TRAINING_RESULTS(32),
    CODE_QUALITY_DATA(64),
    /** The read string sent as result content; collected as READ_STRING. */
    XML_CONTENT(128);

    private final int value;

    ResultType(int value) {
        this.value = value;
    }

    /**
     * @return the bit of this type in DATA.RESULT-TYPE.
     */
    public int getValue() {
        return value;
    }
}
