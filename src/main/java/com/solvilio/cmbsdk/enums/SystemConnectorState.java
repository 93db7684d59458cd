package com.solvilio.cmbsdk.enums;

/**
 * State of the transport under a DataManSystem, as reported by SystemConnector.getState().
 */
public enum SystemConnectorState {
    Closed,
    Opening,
    Open,
    Closing
}
