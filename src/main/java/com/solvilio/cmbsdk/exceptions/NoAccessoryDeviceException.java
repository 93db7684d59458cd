package com.solvilio.cmbsdk.exceptions;

/**
 * Represents an exception when the accessory device is not attached
 * (for example, when USB cable is unplugged from USB port).
 */
public class NoAccessoryDeviceException extends Exception {
    public NoAccessoryDeviceException() {
        // Default message for callers that have no detail of their own.
        super("write failed: ENODEV (No such device)");
    }

    public NoAccessoryDeviceException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public NoAccessoryDeviceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
