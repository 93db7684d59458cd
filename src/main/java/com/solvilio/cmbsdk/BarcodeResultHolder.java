package com.solvilio.cmbsdk;

import com.lormebex.BarcodeScanner;

/**
 * Pairs a result with its id and decode time. Only symbologyGroup can change, and it stays null
 * until set.
 */
class BarcodeResultHolder {

    /**
     * Placeholder holder: id 0, decode time 0 and an empty result.
     */
    BarcodeResultHolder() {
        id = 0;
        result = new BarcodeScanner.MWResult();
        decodeTime = 0;
    }

    BarcodeResultHolder(int id, BarcodeScanner.MWResult result, int decodeTime) {
        this.id = id;
        this.result = result;
        this.decodeTime = decodeTime;
    }
    private final int id;
    private final BarcodeScanner.MWResult result;
    private CommandBase.SymbologyGroup symbologyGroup;
    private final int decodeTime;

    public int getId() {
        return id;
    }

    public BarcodeScanner.MWResult getResult() {
        return result;
    }

    public void setSymbologyGroup(CommandBase.SymbologyGroup symbologyGroup) {
        this.symbologyGroup = symbologyGroup;
    }

    public CommandBase.SymbologyGroup getSymbologyGroup() {
        return symbologyGroup;
    }

    public int getDecodeTime() {
        return decodeTime;
    }
}
