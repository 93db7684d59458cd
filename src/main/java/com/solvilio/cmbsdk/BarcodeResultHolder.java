package com.solvilio.cmbsdk;

import com.lormebex.BarcodeScanner;

/**
 * Pairs a result with its id and position. Only extraData can change, and it stays null until set.
 */
class BarcodeResultHolder {

    /**
     * Placeholder holder: id 0, position 0 and an empty result.
     */
    BarcodeResultHolder() {
        id = 0;
        result = new BarcodeScanner.MWResult();
        position = 0;
    }

    BarcodeResultHolder(int id, BarcodeScanner.MWResult result, int position) {
        this.id = id;
        this.result = result;
        this.position = position;
    }
    private final int id;
    private final BarcodeScanner.MWResult result;
    private CommandBase.SymbologyGroup extraData;
    private final int position;

    public int getId() {
        return id;
    }

    public BarcodeScanner.MWResult getResult() {
        return result;
    }

    public void setExtraData(CommandBase.SymbologyGroup extraData) {
        this.extraData = extraData;
    }

    public CommandBase.SymbologyGroup getType() {
        return extraData;
    }

    public int getPosition() {
        return position;
    }
}
