/*
 * Carries the DMCC command and response status of an operation that failed with an unknown error.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * Represents an unknown exception .
 */
public class UnknownErrorException extends DataManOperationException {

    public UnknownErrorException(final String command, final DmccResponseStatus status) {
        super(command, status);
    }
}
