package com.solvilio.cmbsdk.enums;

/**
 * Connection state of a DataManSystem (and of the ReaderDevice that wraps it).
 */
public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting
}
