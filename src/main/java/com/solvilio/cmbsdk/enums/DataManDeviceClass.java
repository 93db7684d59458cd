package com.solvilio.cmbsdk.enums;

/**
 * The kind of reader a DataManSystem talks to, chosen from its connector.
 */
public enum DataManDeviceClass {
    /** A reader reached through the MX Connect service. */
    MX,
    /** The phone's own camera with the built-in decoder. */
    PhoneCamera,
    /** A reader reached over TCP. */
    Network,
    /** A reader reached over Bluetooth (serial port profile). */
    Bluetooth
}
