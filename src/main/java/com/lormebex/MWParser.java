package com.lormebex;

public class MWParser {

    static{
        // The class cannot initialise unless BarcodeScannerLib loads, and both native methods need
        // it.
        System.loadLibrary("BarcodeScannerLib");
    }

    public static native String  MWPgetFormattedText(int nLenghth, byte[] nFlags);
    public static native String MWPgetJSON(int nLength, byte[] nFlags);
}
