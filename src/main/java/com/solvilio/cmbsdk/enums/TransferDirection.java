package com.solvilio.cmbsdk.enums;

/**
 * Direction of a binary data transfer reported to OnBinaryDataTransferProgressListener.
 */
public enum TransferDirection {
    /** Data read from the reader. */
    Incoming,
    /** Data written to the reader. */
    Outgoing
}
