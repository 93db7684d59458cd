package com.solvilio.cmbsdk;

class ImageRecord {


    public ImageRecord(){
    }

    /**
     * Returns the stored value, so the call can be used inside an expression.
     */
    public int setStatus(int status) {
        return (this.status = status);
    }
    public int getStatus(){
        return status;
    }
    public void setData(byte[] data) {
        this.data = data;
    }
    public byte[] getData(){
        return data;
    }
    public void setText(String text) {
        this.text = text;
    }
    public String getText(){
        return text;
    }

    private int status = 0;
    /**
     * Data stays null until set; callers must check it before use.
     */
    private byte[] data = null;
    private String text = "";
}
