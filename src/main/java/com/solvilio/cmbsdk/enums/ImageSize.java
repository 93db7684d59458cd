package com.solvilio.cmbsdk.enums;

/**
 * Image size requested with LIVEIMG.SEND. The value is how many times width and height are
 * halved, so QUARTER has a quarter of the full image's pixels.
 */
public enum ImageSize {
    FULL(0),
    QUARTER(1),
    SIXTEENTH(2),
    SIXTY_FOURTH(3);

    private final int value;

    ImageSize(int value) {
        this.value = value;
    }

    /**
     * @return the size number sent to the reader.
     */
    public int getValue() {
        return value;
    }
}
