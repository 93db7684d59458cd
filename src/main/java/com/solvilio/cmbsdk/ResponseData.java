package com.solvilio.cmbsdk;

import java.io.ByteArrayOutputStream;

class ResponseData {
    /**
     * Code and count stay -1 until they are set.
     */
    private int code = -1;
    private int count = -1;
    private DmccResponseStatus status = DmccResponseStatus.NO_ERROR;
    private String text = "";
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int getCode() {
        return code;
    }

    void setCode(int code) {
        this.code = code;
    }

    void setKind(MessageType kind) {
        // the value is not stored
    }

    void setType(ResponseMode type) {
        // the value is not stored
    }

    int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    DmccResponseStatus getStatus() {
        return status;
    }

    /**
     * The first status with a matching value wins. An unknown value becomes INVALID_STATUS_CODE
     * rather than leaving the previous status.
     */
    void setStatusByValue(int value) {
        for (DmccResponseStatus status : DmccResponseStatus.values()) {
            if (status.getValue() == value) {
                this.status = status;
                return;
            }//end of if (status.getValue() == value)
        }//end of for (DmccResponseStatus status : DmccResponseStatus.values())
        this.status = DmccResponseStatus.INVALID_STATUS_CODE;
    }

    String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the live buffer, so callers may write into it.
     */
    ByteArrayOutputStream getBuffer() {
        return buffer;
    }

    void setBuffer(ByteArrayOutputStream buffer) {
        this.buffer = buffer;
    }
}
