/*
 * Holds a width-by-height byte array, one byte per position, allocated zero-filled at
 * construction. getData returns that same array, so writes through it change the buffer.
 */
package com.solvilio.cmbsdk;

class ImageBuffer {

    ImageBuffer(int width, int height){
        this.width = width;
        this.height = height;
        pixels = new byte[width * height];
    }
    public byte[] getData() {
        return pixels;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }


    private byte[] pixels;
    private int width;
    private int height;
}
