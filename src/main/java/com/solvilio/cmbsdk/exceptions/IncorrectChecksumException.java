package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * Represents an exception when incorrect checksum was detected in received DMCC response.
 */
public class IncorrectChecksumException extends DataManOperationException {

    /**
     * Adds nothing to the base; callers tell failures apart by type.
     */
    public IncorrectChecksumException(final String command, final DmccResponseStatus status) {
        super(command, status);
    }
}
