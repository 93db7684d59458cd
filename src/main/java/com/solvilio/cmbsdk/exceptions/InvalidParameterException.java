package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * Represents an exception when an invalid parameter was detected in sent DMCC command.
 */
public class InvalidParameterException extends DataManOperationException {

    /**
     * Same shape as the other status exceptions; only the type differs.
     */
    public InvalidParameterException(final String command, final DmccResponseStatus status) {
        super(command, status);
    }

}
