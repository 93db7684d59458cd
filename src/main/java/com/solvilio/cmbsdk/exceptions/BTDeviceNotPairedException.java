package com.solvilio.cmbsdk.exceptions;

/**
 * Represents an exception when Bluetooth device is not paired.
 */
public class BTDeviceNotPairedException extends Exception {
    /**
     * The message is passed unchanged to Exception; no cause is attached.
     */
    public BTDeviceNotPairedException(final String detailMessage) {
        super(detailMessage);
    }
}
