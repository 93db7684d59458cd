package com.solvilio.cmbsdk;

class ImageRecord {


    public ImageRecord(){
    }

    /**
     * Returns the stored value, so the call can be used inside an expression.
     */
    public int setId(int status) {
        return (this.status = status);
    }
    public int getId(){
        return status;
    }
    public void setImageData(byte[] data) {
        this.data = data;
    }
    public byte[] getImageData(){
        return data;
    }
    public void setGraphics(String text) {
        this.text = text;
    }
    public String getGraphics(){
        return text;
    }

    private int status = 0;
    /**
     * Data stays null until set; callers must check it before use.
     */
    private byte[] data = null;
    private String text = "";
}
