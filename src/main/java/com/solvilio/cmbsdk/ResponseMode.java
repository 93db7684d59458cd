package com.solvilio.cmbsdk;

/**
 * Whether a DMCC command asks for a response (";1" in its header) or not.
 */
enum ResponseMode {
    Send,
    DoNotSend
}
