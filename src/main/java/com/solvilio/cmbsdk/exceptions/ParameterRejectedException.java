package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * Represents an exception when invalid parameter was detected in one of sesnor's usersets.
 * Related to ParamterRejected response status.
 */
public class ParameterRejectedException extends DataManOperationException {

    /**
     * Carries the command and status unchanged; the message names only the status.
     */
    public ParameterRejectedException(final String command, final DmccResponseStatus status) {
        super(command, status);
    }
}
