/*
 * Assigns each connector message type a fixed integer code from 1 to 7, and messageTypeFromCode
 * maps a code back by checking each constant in turn.
 */
package com.solvilio.cmbsdk.enums;

public enum SystemConnectorMessageType {
    CONNECTED(1),
    READ(2),
    DISCONNECTED(3),
    DISCONNECTED_WITH_ERROR(4),
    WRITE_ERROR(5),
    SECURITY_ERROR(6),
    NO_ACCESSORY_ERROR(7);

    private final int code;

    SystemConnectorMessageType(int inCode) {
        code = inCode;
    }

    /**
     * Codes are explicit, so reordering the constants does not change them, unlike ordinal().
     */
    public int getCode() {
        return code;
    }

    /**
     * Codes are distinct, so at most one branch matches. Any code outside 1 to 7, such as 0 or 8,
     * returns null, which callers must handle.
     */
    public static SystemConnectorMessageType messageTypeFromCode(int code) {
        SystemConnectorMessageType desiredType = null;
        if (code == CONNECTED.code) {
            desiredType = CONNECTED;
        } else if (code == READ.code) {
            desiredType = READ;
        } else if (code == DISCONNECTED.code) {
            desiredType = DISCONNECTED;
        } else if (code == DISCONNECTED_WITH_ERROR.code) {
            desiredType = DISCONNECTED_WITH_ERROR;
        } else if (code == WRITE_ERROR.code) {
            desiredType = WRITE_ERROR;
        } else if (code == SECURITY_ERROR.code) {
            desiredType = SECURITY_ERROR;
        } else if (code == NO_ACCESSORY_ERROR.code) {
            desiredType = NO_ACCESSORY_ERROR;
        }
        return desiredType;
    }
}
