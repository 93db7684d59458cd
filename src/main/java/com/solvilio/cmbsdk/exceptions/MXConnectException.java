package com.solvilio.cmbsdk.exceptions;

/**
 * The base class for all exceptions representing MX Connect related errors.
 */
public class MXConnectException extends DataManException {
    /**
     * Message-only, unlike DataManOperationException, which carries a command and status.
     */
    public MXConnectException(final String detailMessage) {
        super(detailMessage);
    }
}
