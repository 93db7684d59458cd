package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * Represents an exception when received command operation was aborted.
 */
public class OperationCanceledException extends DataManOperationException {

    /**
     * The base builds the message from the status alone.
     */
    public OperationCanceledException(final String command, final DmccResponseStatus status) {
        super(command, status);
    }
}
