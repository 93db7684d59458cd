/*
 * Loads BarcodeScannerLib at class initialisation; both native methods take an int and a byte
 * array and return a String.
 */
package com.lormebex;

public class MWParser {

    static{
        System.loadLibrary("BarcodeScannerLib");
    }

    public static native String  MWPgetFormattedText(int parser, byte[] data);
    public static native String MWPgetJSON(int parser, byte[] data);
}
