package com.solvilio.cmbsdk;

/**
 * Checksum mode from a DMCC frame header: none (0), or an XOR byte before the footer (1).
 */
enum ChecksumType {
    NoChecksum,
    XorAtFooter
}
