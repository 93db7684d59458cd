package com.solvilio.cmbsdk.enums;

/**
 * Image format requested with LIVEIMG.SEND.
 */
public enum ImageFormat {
    BITMAP(0),
    JPEG(1);

    private final int value;

    ImageFormat(int value) {
        this.value = value;
    }

    /**
     * @return the format number sent to the reader.
     */
    public int getValue() {
        return value;
    }
}
