package com.solvilio.cmbsdk.enums;

/**
 * How the bytes of a read string are turned into text. Apart from AUTO (the charset the reader
 * reports, else a default for the symbology) and US_ASCII_SHOW_NON_PRINTABLE (ASCII with other
 * bytes shown as &lt;0xNN&gt;), toString() gives a Java charset name.
 */
public enum ReadStringEncoding {
    AUTO("Auto"),
    US_ASCII_SHOW_NON_PRINTABLE("US-ASCII (show non-printable)"),
    US_ASCII("US-ASCII"),
    UTF_8("UTF-8"),
    UTF_16("UTF-16"),
    ISO_8859_1("ISO-8859-1"),
    WINDOWS_1252("windows-1252"),
    SHIFT_JIS("Shift_JIS"),
    GB2312("GB2312");

    private final String name;

    ReadStringEncoding(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
