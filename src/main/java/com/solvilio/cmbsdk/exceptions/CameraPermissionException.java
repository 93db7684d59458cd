package com.solvilio.cmbsdk.exceptions;

/**
 * Represents an exception related to the camera permisions.
 */
public class CameraPermissionException extends Exception {
    /**
     * Extends Exception directly, so catching DataManException does not catch it.
     */
    public CameraPermissionException(final String detailMessage) {
        super(detailMessage);
    }

}
