package com.solvilio.cmbsdk;

import java.util.Arrays;
import java.util.Objects;

/**
 * Contains DMCC response from the server side
 */
public class DmccResponse {
    private final int requestId;
    private final int responseId;
    private final DmccResponseStatus status;
    private final String payLoad;
    private final byte[] binaryData;
    private final Exception error;
    private long timestamp;

    DmccResponse(int requestId, int responseId, DmccResponseStatus status, String payLoad, byte[] binaryData) {
        this.requestId = requestId;
        this.responseId = responseId;
        this.status = status;
        this.payLoad = payLoad;
        this.binaryData = binaryData;
        this.error = null;
    }

    /**
     * Error response: both ids are -1 and the status is INVALID_STATUS_CODE.
     */
    DmccResponse(Exception error) {
        this.error = error;
        this.requestId = -1;
        this.responseId = -1;
        this.status = DmccResponseStatus.INVALID_STATUS_CODE;
        this.payLoad = null;
        this.binaryData = null;
    }

    int getRequestId() {
        return requestId;
    }

    public int getResponseId() {
        return responseId;
    }

    DmccResponseStatus getStatus() {
        return status;
    }

    /**
     * Get status code of DMCC response.
     *
     * @return Status code of the DMCC response.
     */
    public int getStatusCode() {
        // A null status is reported as the NO_ERROR code.
        return status != null ? status.getValue() : DmccResponseStatus.NO_ERROR.getValue();
    }

    /**
     * Get payload of DMCC response.
     *
     * @return Payload of the DMCC response.
     */
    public String getPayLoad() {
        return payLoad;
    }

    /**
     * Get binary data of DMCC response.
     *
     * @return Binary data of the DMCC response.
     */
    public byte[] getBinaryData() {
        return binaryData;
    }

    /**
     * Get exception that has occurred during DMCC response.
     *
     * @return Exception that has occurred during DMCC response
     */
    public Exception getError() {
        return error;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Timestamp takes part in equality, so responses that differ only in timestamp are not equal.
     * Binary data is compared by content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DmccResponse that = (DmccResponse) o;
        return requestId == that.requestId &&
                responseId == that.responseId &&
                timestamp == that.timestamp &&
                status == that.status &&
                Objects.equals(payLoad, that.payLoad) &&
                Arrays.equals(binaryData, that.binaryData) &&
                Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with binary data hashed by content.
        int result = Objects.hash(requestId, responseId, status, payLoad, error, timestamp);
        result = 31 * result + Arrays.hashCode(binaryData);
        return result;
    }
}
