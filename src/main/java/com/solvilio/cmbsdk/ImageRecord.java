/*
 * Mutable holder for an id, raw image bytes and a graphics string. It starts with id 0, null data
 * and an empty graphics string, and setId returns the id it stored.
 */
package com.solvilio.cmbsdk;

class ImageRecord {


    public ImageRecord(){
    }

    public int setId(int id) {
        return (this.id = id);
    }
    public int getId(){
        return id;
    }
    public void setImageData(byte[] data) {
        this.data = data;
    }
    public byte[] getImageData(){
        return data;
    }
    public void setGraphics(String graphics) {
        this.graphics = graphics;
    }
    public String getGraphics(){
        return graphics;
    }

    private int id = 0;
    private byte[] data = null;
    private String graphics = "";
}
