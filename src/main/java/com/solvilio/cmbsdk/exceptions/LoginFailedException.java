package com.solvilio.cmbsdk.exceptions;

/**
 * Thrown when the reader refuses the user name and password, or the login gets no answer.
 */
public class LoginFailedException extends DataManException {
    /** Creates the exception with the message "Login failed". */
    public LoginFailedException() {
        super("Login failed");
    }
}
