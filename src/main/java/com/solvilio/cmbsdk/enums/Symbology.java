/*
 * Pairs each symbology with a human-readable name and the DMCC string for it. toString and getName
 * both return the readable name, while getDMCC returns the DMCC string.
 */
package com.solvilio.cmbsdk.enums;

/**
 * Defines the set of enums associated with the DMCC codes for each symbology.
 */

public enum Symbology {
    UNKNOWN("Unknown", ""),
    DATAMATRIX("Data Matrix", "SYMBOL.DATAMATRIX"),
    QR("QR", "SYMBOL.QR"),
    C128("Code 128", "SYMBOL.C128"),
    /**
     * DMCC strings use hyphens and digits where the constant names use underscores and words, e.g.
     * UPC_EAN becomes SYMBOL.UPC-EAN and FOUR_STATE_JAP becomes SYMBOL.4STATE-JAP, so getDMCC
     * cannot be derived from name().
     */
    UPC_EAN("UPC/EAN", "SYMBOL.UPC-EAN"),
    C11("Code 11", "SYMBOL.C11"),
    C39("Code 39", "SYMBOL.C39"),
    C93("Code 93", "SYMBOL.C93"),
    I2O5("Interleaved 2 of 5", "SYMBOL.I2O5"),
    CODABAR("Codabar", "SYMBOL.CODABAR"),
    EAN_UCC("EAN-UCC", "SYMBOL.EAN-UCC"),
    PHARMACODE("Pharmacode", "SYMBOL.PHARMACODE"),
    MAXICODE("MaxiCode", "SYMBOL.MAXICODE"),
    PDF417("PDF417", "SYMBOL.PDF417"),
    MICROPDF417("Micro PDF417", "SYMBOL.MICROPDF417"),
    DATABAR("Databar", "SYMBOL.DATABAR"),
    PLANET("PLANET", "SYMBOL.PLANET"),
    POSTNET("POSTNET", "SYMBOL.POSTNET"),
    FOUR_STATE_JAP("Japan Post", "SYMBOL.4STATE-JAP"),
    FOUR_STATE_AUS("Australia Post", "SYMBOL.4STATE-AUS"),
    FOUR_STATE_UPU("UPU", "SYMBOL.4STATE-UPU"),
    FOUR_STATE_IMB("IMB", "SYMBOL.4STATE-IMB"),
    VERICODE("VERICODE", "SYMBOL.VERICODE"),
    RPC("RPC", "SYMBOL.RPC"),
    MSI("MSI", "SYMBOL.MSI"),
    AZTECCODE("AztecCode", "SYMBOL.AZTECCODE"),
    DOTCODE("DotCode", "SYMBOL.DOTCODE"),
    C25("Code 25", "SYMBOL.C25"),
    C39_CONVERT_TO_C32("C39 to C32", "SYMBOL.C39-CONVERT-TO-C32"),
    OCR("OCR", "SYMBOL.OCR"),
    FOUR_STATE_RMC("RMC", "SYMBOL.4STATE-RMC"),
    TELEPEN("Telepen", "SYMBOL.TELEPEN");

    private final String name;
    private final String dmcc;

    Symbology(String name, String dmcc) {
        this.name = name;
        this.dmcc = dmcc;
    }

    /**
     * Returning the readable name means string concatenation shows "Code 128" rather than "C128",
     * and valueOf on that text would throw. Use name() when the constant's identifier is needed.
     */
    public String toString() {
        return name;
    }

    public String getDMCC() {
        return dmcc;
    }

    /**
     * Differs from the enum's built-in name(): for DATAMATRIX this returns "Data Matrix", while
     * name() returns "DATAMATRIX".
     */
    public String getName() {
        return name;
    }
}
