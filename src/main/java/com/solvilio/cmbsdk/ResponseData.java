package com.solvilio.cmbsdk;

import java.io.ByteArrayOutputStream;

class ResponseData {
    /**
     * The command id and the response id stay -1 until they are set.
     */
    private int commandId = -1;
    private int responseId = -1;
    private DmccResponseStatus status = DmccResponseStatus.NO_ERROR;
    private String text = "";
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int getCommandId() {
        return commandId;
    }

    void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    void setKind(MessageType kind) {
        // the value is not stored
    }

    void setType(ResponseMode type) {
        // the value is not stored
    }

    int getResponseId() {
        return responseId;
    }

    void setResponseId(int responseId) {
        this.responseId = responseId;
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
