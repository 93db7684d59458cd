package com.solvilio.cmbsdk.exceptions;

/**
 * The base class for all DataMan exceptions.
 */
public class DataManException extends Exception {
    /**
     * Subclasses either pass a message through or build one from a status.
     */
    public DataManException(final String detailMessage) {
        super(detailMessage);
    }
}
