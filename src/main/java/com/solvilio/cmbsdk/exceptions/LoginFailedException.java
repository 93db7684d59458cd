package com.solvilio.cmbsdk.exceptions;

/**
 * Thrown when the reader refuses the user name and password, or the login gets no answer.
 */
public class LoginFailedException extends DataManException {
    public LoginFailedException() {
        super("Login failed");
    }
}
