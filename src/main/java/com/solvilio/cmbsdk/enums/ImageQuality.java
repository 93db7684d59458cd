package com.solvilio.cmbsdk.enums;

/**
 * JPEG quality (0..100) requested with LIVEIMG.SEND.
 */
public enum ImageQuality {
    LOW(20),
    MEDIUM(50),
    HIGH(80);

    private final int value;

    ImageQuality(int value) {
        this.value = value;
    }

    /**
     * @return the quality sent to the reader.
     */
    public int getValue() {
        return value;
    }
}
