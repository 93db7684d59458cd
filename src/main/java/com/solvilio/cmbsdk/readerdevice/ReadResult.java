/*
 * Holds one decoded read: its id, good-read flag, read string, symbology, raw XML, image bytes and
 * graphics, parser output and a map of extra values. Package-private setters let code in this
 * package fill it, while callers outside see only getters. It is Serializable so ReadResults can
 * write each one into a Parcel. equals and hashCode compare every field except the extras map, so
 * the two stay consistent with each other.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvilio.cmbsdk.enums.Symbology;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ReadResult implements Serializable {

    private int resultId;
    private boolean goodRead;
    private String readString;
    private String imageGraphics;
    private String xml;

    private Symbology symbology;

    private String parsedText;
    private String parsedJson;
    private boolean gs1;

    private byte[] imageData;

    /**
     * Final and created here, so getResultExtras never returns null; callers get this live map and
     * can change it.
     */
    private final Map<String, String> resultExtras = new HashMap<>();

    ReadResult() {
    }

    public int getID() {
        return resultId;
    }

    public boolean isGoodRead() {
        return goodRead;
    }

    public String getReadString() {
        return readString;
    }

    /**
     * Decodes imageData on every call rather than caching a Bitmap. With no image data, the length
     * access throws and the catch returns null. Bytes that are not a decodable image also give
     * null, from decodeByteArray itself.
     */
    public Bitmap getImage() {
        try {
            return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] getImageData() {
        return imageData;
    }

    public String getImageGraphics() {
        return imageGraphics;
    }

    public String getXml() {
        return xml;
    }

    public Symbology getSymbology() {
        return symbology;
    }

    public String getParsedText() {
        return parsedText;
    }

    public String getParsedJSON() {
        return parsedJson;
    }

    public boolean getIsGS1() {
        return gs1;
    }

    void setResultId(int resultId) {
        this.resultId = resultId;
    }

    void setReadString(String readString) {
        this.readString = readString;
    }

    void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    void setImageGraphics(String imageGraphics) {
        this.imageGraphics = imageGraphics;
    }

    void setXml(String xml) {
        this.xml = xml;
    }

    void setGoodRead(boolean goodRead) {
        this.goodRead = goodRead;
    }

    void setSymbology(Symbology symbology) {
        this.symbology = symbology;
    }

    void setParsedText(String parsedText) {
        this.parsedText = parsedText;
    }

    void setParsedJson(String parsedJson) {
        this.parsedJson = parsedJson;
    }

    void setGS1(boolean gs1) {
        this.gs1 = gs1;
    }

    public Map<String, String> getResultExtras() { return resultExtras; }
    /**
     * Null values are dropped, so the map never holds a null value; a repeated id replaces the
     * earlier value.
     */
    void addResultExtra(String id, String value) { if (value != null) resultExtras.put(id, value); }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReadResult that = (ReadResult) o;
        // Arrays.equals compares image bytes by content, so two results holding separate but equal
        // arrays are equal. resultExtras is left out of the comparison.
        return resultId == that.resultId &&
                goodRead == that.goodRead &&
                gs1 == that.gs1 &&
                Objects.equals(readString, that.readString) &&
                Arrays.equals(imageData, that.imageData) &&
                Objects.equals(imageGraphics, that.imageGraphics) &&
                Objects.equals(xml, that.xml) &&
                symbology == that.symbology &&
                Objects.equals(parsedText, that.parsedText) &&
                Objects.equals(parsedJson, that.parsedJson);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(resultId, goodRead, readString, imageGraphics, xml, symbology, parsedText, parsedJson, gs1);
        // Image bytes are folded in with Arrays.hashCode. Objects.hash would use the array's
        // identity hash, which would disagree with the content comparison in equals.
        result = 31 * result + Arrays.hashCode(imageData);
        return result;
    }
}
