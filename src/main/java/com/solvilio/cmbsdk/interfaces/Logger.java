package com.solvilio.cmbsdk.interfaces;

/**
 * Represents a logging object.
 */
public interface Logger {
    /**
     * Whether the logger is enabled or disabled.
     */
    boolean isEnabled();

    /**
     * Enables or disables the logger.
     */
    void setEnabled(final boolean enabled);

    /**
     * Generates a numerical ID for accurate traffic logging.
     */
    int getNextUniqueSessionId();

    /**
     * Logs the message.
     */
    void log(final String tag, final String message);

    /**
     * Logs the message and the related exception.
     */
    void log(final String tag, final String message, final Exception exception);


    /**
     * Writes the raw incoming and outgoing data that is sent and received via a connection.
     *
     * @param streamId the ID of a connection.
     * @param isSendOperation true if data is sent, false if data is received via connection.
     * @param buffer the raw data.
     * @param offset the offset of the data to log in the buffer.
     * @param count the number of bytes to log.
     */
    void logTraffic(final int streamId, final boolean isSendOperation, final byte[] buffer, final int offset, final int count);
}
