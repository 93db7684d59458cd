package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * Represents an exception when device is turned off.
 */
public class SystemOfflineException extends DataManOperationException {

    /**
     * The base builds the message from the status alone.
     */
    public SystemOfflineException(final String command, final DmccResponseStatus status) {
        super(command, status);
    }
}
