/*
 * Delivers connector messages to an Android Handler. Each message becomes an android.os.Message
 * whose what is the type's code and whose obj is the data, queued for the handler's thread. A null
 * handler drops every message.
 */
package com.solvilio.cmbsdk;

import android.os.Handler;
import android.os.Message;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;

public class AndroidSystemConnectorMessageHandler extends SystemConnectorMessageHandler<Handler> {
    public AndroidSystemConnectorMessageHandler(Handler value) {
        super(value);
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType messageType) {
        if (handler != null) {
            // obtain takes a Message from the shared pool, and sendToTarget queues it on the
            // handler.
            Message.obtain(handler, messageType.getCode()).sendToTarget();
        }
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType messageType, Object data) {
        if (handler != null) {
            Message.obtain(handler, messageType.getCode(), data).sendToTarget();
        }
    }
}
