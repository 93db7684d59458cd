package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;

/**
 * Passes connector events (reads, disconnects, write errors) to whatever the connector's owner
 * listens on, e.g. an Android Handler.
 *
 * @param <T> the type of the receiver the messages are posted to.
 */
public abstract class SystemConnectorMessageHandler<T> {
    /** The receiver the messages are posted to. */
    protected final T handler;

    /**
     * @param value the receiver the messages are posted to.
     */
    public SystemConnectorMessageHandler(T value) {
        this.handler = value;
    }

    /**
     * Posts a message without data.
     */
    public abstract void sendMessageToHandler(SystemConnectorMessageType messageType);

    /**
     * Posts a message carrying data, e.g. the bytes read.
     */
    public abstract void sendMessageToHandler(SystemConnectorMessageType messageType, Object data);
}
