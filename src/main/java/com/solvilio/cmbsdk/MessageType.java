package com.solvilio.cmbsdk;

/**
 * Whether a parsed DMCC frame is a command (sent to the reader) or a response.
 */
enum MessageType {
    Command,
    Response
}
