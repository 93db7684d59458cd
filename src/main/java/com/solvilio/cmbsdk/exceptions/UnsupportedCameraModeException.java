package com.solvilio.cmbsdk.exceptions;

/**
 * Represents an exception which is thrown when camera mode is not supported.
 */
public class UnsupportedCameraModeException extends Exception {
    /**
     * Extends Exception directly, so catching DataManException does not catch it.
     */
    public UnsupportedCameraModeException(final String detailMessage) {
        super(detailMessage);
    }
}
