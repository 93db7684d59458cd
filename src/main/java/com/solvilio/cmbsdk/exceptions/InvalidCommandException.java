package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * Represents an exception when sent command was determined to be invalid.
 */
public class InvalidCommandException extends DataManOperationException {

    /**
     * The base builds the message from the status alone.
     */
    public InvalidCommandException(final String command, final DmccResponseStatus status) {
        super(command, status);
    }
}
