package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * The base class for all exceptions representing future errors.
 */
public class DataManOperationException extends DataManException {

    /**
     * Both fields are protected and non-final, so subclasses may reassign them.
     */
    protected String command;
    protected DmccResponseStatus status;

    public DataManOperationException(final String command, final DmccResponseStatus status) {
        // The message holds only the status; the command is reachable only through getCommand.
        super("Response status: " + status);
        this.command = command;
        this.status = status;
    }

    /**
     * Returns the related DMCC command.
     */
    public String getCommand() {
        return command;
    }

    /**
     * Returns the related DMCC response status.
     */
    public DmccResponseStatus getStatus() {
        return status;
    }

}
