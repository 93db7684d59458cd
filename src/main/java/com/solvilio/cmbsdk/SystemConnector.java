package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.Closeable;
import java.util.Date;

/**
 *  Provides a mechanism for communicating with reader.
 */
public interface SystemConnector extends Closeable {

    /**
     * Returns current system connector state.
     */
    SystemConnectorState getState();

    /**
     * Returns time of last performed operation.
     */
    Date getLastOperationTime();

    /**
     * An instance of {@link Logger} to log internal SDK messages to.
     */
    Logger getLogger();

    /**
     * A method to set external {@link Logger} to log internal SDK messages to.
     *
     * @param logger {@link Logger} to log internal SDK messages to.
     */
    void setLogger(Logger logger);

    /**
     * An instance of {@link SystemConnectorMessageHandler} to pass incoming internal SDK messages to.
     */
    void setConnectionHandler(SystemConnectorMessageHandler<?> connectionHandler);

    /**
     * Opens connection.
     *
     * @param userName      Name of user who is trying to establish connection.
     * @param userPassword  User password for authentication.
     */
    void open(String userName, String userPassword);

    /**
     * Opens connection.
     *
     * @param userName      name of user who is trying to establish connection.
     * @param userPassword  user password for authentication.
     * @param timeout       timeout for waiting for the connection.
     */
    void open(String userName, String userPassword, int timeout);

    /**
     * Reads a block of data from reader.
     *
     * @param buffer        Buffer for reading data from system connector.
     * @param index         A starting index in parameter {@code buffer}.
     * @param bytesToRead   Number of bytes to read.
     * @param timeout       Read timeout in milliseconds.
     * @return Number of bytes read.
     */
    int read(byte[] buffer, int index, int bytesToRead, int timeout);

    /**
     * Reads a block of data from reader.
     *
     * @param buffer        Buffer for reading data from system connector.
     * @param index         A starting index in parameter {@code buffer}.
     * @param bytesToRead   Number of bytes to read.
     * @return Number of bytes read.
     */
    int read(byte[] buffer, int index, int bytesToRead);

    /**
     * Writes a stream of bytes into reader.
     *
     * @param buffer buffer to write.
     */
    void writeBytesOnExecutor(byte[] buffer);

    /**
     * Send a message to current connection handler.
     *
     * @param type  a message type.
     */
    void sendMessageToHandler(SystemConnectorMessageType type);

    /**
     * Send a message to current connection handler.
     *
     * @param type  a message type.
     * @param messageParameter  a message parameter.
     */
    void sendMessageToHandler(SystemConnectorMessageType type, Object messageParameter);
}
