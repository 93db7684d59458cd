/*
 * Exchanges bytes with an Android service through Messenger messages. beginConnect starts and
 * binds the service. The ServiceConnection callback then creates the two messengers and registers
 * this app, and the service's ready message wakes the waiting connect. Outgoing bytes leave as
 * data messages. IncomingMessageHandler appends incoming data to a shared receive buffer, which
 * readRaw drains under its locks. terminateConnection marks the buffer closed and wakes any
 * waiting read or connect, so blocked callers return without waiting out their timeouts.
 */
package com.solvilio.cmbsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.cmbsdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import lombok.SneakyThrows;

class MXConnectServiceConnector extends AbstractSystemConnector {

    /**
     * Handles the service's messages on the Looper of the thread that created it, which is the
     * thread running onServiceConnected.
     */
    private static class IncomingMessageHandler extends Handler {
        /**
         * Weak, so that the reply messenger handed to the service does not keep the connector
         * alive; once the connector is collected, incoming messages are ignored.
         */
        private WeakReference<MXConnectServiceConnector> connectorWeakReference;

        public IncomingMessageHandler(MXConnectServiceConnector connector) {
            connectorWeakReference = new WeakReference<>(connector);
        }

        @Override
        public void handleMessage(Message msg) {
            MXConnectServiceConnector connector = connectorWeakReference.get();
            if (connector != null) {
                // Code 102 is also the code writeRaw uses for outgoing data.
                switch (msg.what) {
                    // service is ready to receive data
                    case 1001: {
                        // Setting connected and notifying under connectLock pairs with the
                        // check-then-wait in beginConnect, so this wake-up cannot fall between its
                        // check and its wait.
                        synchronized (connector.connectLock) {
                            connector.connected = true;
                            connector.connectLock.notify();
                        }
                    }
                    break;
                    // incoming data
                    case 102: {
                        // Reads the payload from the same "data" key that writeRaw uses.
                        byte[] data = msg.getData().getByteArray("data");
                        // Appends after any unread bytes; readOffset is left unchanged, so older
                        // bytes are still read first.
                        synchronized (connector.receiveBuffer) {
                            try {
                                connector.receiveBuffer.write(data);
                            } catch (Exception ex) {
                                connector.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA", "Error " + ex.getMessage());
                            }
                        }
                        if (data != null) {
                            connector.log("MXConnectServiceConnector.handleMessage", "Read data len: " + data.length);
                        }
                        // The buffer lock is released before readLock is taken. readRaw nests them
                        // as readLock then buffer, and no code takes them in the reverse order.
                        synchronized (connector.readLock) {
                            connector.readLock.notify();
                        }
                    }
                    break;
                    // connection failed
                    case 1005: {
                        connector.log("MXConnectServiceConnector.handleMessage", "Connection failed");
                        // Wakes beginConnect with connected false, so it throws at once instead of
                        // waiting out its timeout.
                        synchronized (connector.connectLock) {
                            connector.connected = false;
                            connector.connectLock.notify();
                        }
                    }
                    break;
                    // disconnected
                    case 1002: {
                        connector.log("MXConnectServiceConnector.handleMessage", "disconnected");
                        // Unbinds first; terminateConnection then marks the buffer closed and
                        // wakes blocked reads and connects.
                        connector.unbindFromService();
                        connector.terminateConnection();
                    }
                    break;
                    default:
                        // Unknown codes fall through to Handler's default handling.
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * isTerminate is kept as fullDisconnect and sent to the service with the disconnect message in
     * closeTransport.
     */
    MXConnectServiceConnector(Context context, boolean isTerminate) {
        super();
        this.context = context;
        fullDisconnect = isTerminate;
    }

    /**
     * Received bytes that have not been read yet. It is emptied once a read consumes everything up
     * to its end; 65536 is only the starting capacity.
     */
    private ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream(65536);
    /**
     * Index of the next unread byte in receiveBuffer, guarded by its lock. -1 marks a terminated
     * connection, and beginConnect resets it to 0.
     */
    private int readOffset = 0;
    private Context context;
    private boolean fullDisconnect = false;
    /**
     * connectLock wakes beginConnect; readLock wakes readRaw.
     */
    private final Object connectLock = new Object();
    private final Object readLock = new Object();
    /**
     * True from onServiceConnected until unbind or service disconnection; closeTransport does
     * nothing while it is false.
     */
    private boolean bound = false;
    /**
     * volatile because the handler and callback threads write it, while beginConnect reads it
     * after its wait.
     */
    private volatile boolean connected = false;
    /**
     * serviceMessenger sends to the service. replyMessenger wraps this side's handler and is sent
     * as replyTo. onServiceConnected sets both.
     */
    private Messenger serviceMessenger;
    private Messenger replyMessenger;


    /**
     * SneakyThrows lets checked exceptions such as InterruptedException leave without being
     * declared.
     */
    @Override
    @SneakyThrows
    protected int beginConnect(int connectTimeout) {
        // The result is the elapsed milliseconds from here to success, including the wait for the
        // ready message.
        long tickStart = System.currentTimeMillis();
        log("MXConnectServiceConnector.connectImpl","timeout=" + connectTimeout);

        // A timeout of 0 becomes 15000 ms here, not an unlimited wait.
        if (connectTimeout == 0) {
            connectTimeout = 15000;
        }
        // Drops bytes left from an earlier session and clears the -1 closed mark, so reads can
        // succeed again.
        synchronized (receiveBuffer) {
            readOffset = 0;
            receiveBuffer.reset();
        }

        ComponentName componentName = new ComponentName(MXHelper.getMXConnectApplicationId(context), "com.solvilio.mxconnect.service.MXConnectService");
        final Intent intent = new Intent();
        intent.setComponent(componentName);
        try {
            ComponentName service;
            // From Android O onward a service started from the background must be started with
            // startForegroundService; earlier versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                service = context.startForegroundService(intent);
            }
            else {
                service = context.startService(intent);
            }
            // A null result means the service could not be found, which leads to the second
            // exception below.
            if (service != null) {
                // bindService returns before the connection exists. onServiceConnected later
                // registers, and the service's ready message sets connected.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                log("MXConnectServiceConnector.connectImpl","Service bound");

                // Checks connected under the same lock the handler uses to set it, so a ready
                // message that arrives before the wait is not missed; if it is already true, no
                // wait happens.
                synchronized (connectLock) {
                    if (!connected) {
                        // The wait ends on the ready message, a failure message,
                        // terminateConnection or the timeout; only connected tells which of these
                        // happened.
                        connectLock.wait(connectTimeout);
                    }
                }

                if (!connected) {
                    log("MXConnectServiceConnector.connectImpl","Connection has failed: The device might be busy or offline.");
                    throw new MXConnectException("The device might be busy or offline.");
                }
            }
            else {
                throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");
            }

        } catch (InterruptedException e) {
            log("connectImpl", "Interrupted: " + e.getMessage());
            throw e;
        } catch (MXConnectException e) {
            throw e;
        } catch (Exception e) {
            throw new MXConnectException("An unknown error is occurred while connecting via MX Connect. Please make sure that you have the latest version of MX Connect installed.");
        } finally {
            // On every failure, including timeout, the binding made above is undone.
            if (!connected) {
                unbindFromService();
            }
        }
        long tickEnd = System.currentTimeMillis();

        // For example, a start at 1000 ms and success at 1350 ms returns 350.
        return (int) (tickEnd - tickStart);
    }

    /**
     * Unbind errors are swallowed, since unbindService throws when no binding is registered, so
     * this can run on any failure path.
     */
    private void unbindFromService() {
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
            }
            log("unbindService","Service unbound");
        }
        bound = false;
    }

    @Override
    @SneakyThrows
    protected void closeTransport() {
        // Nothing is sent unless a binding exists.
        if (!bound) {
            return;
        }
        log("MXConnectServiceConnector.disconnectImpl","");

        // Disconnect message 101 carries this app's package name and the full-disconnect flag.
        Message msg = Message.obtain(null, 101, 0, 0);
        msg.replyTo = replyMessenger;

        Bundle bundle = new Bundle();
        bundle.putString("package_name", context.getApplicationContext().getPackageName());
        bundle.putBoolean("full_disconnect", fullDisconnect);

        msg.setData(bundle);
        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
            // A send failure is rethrown as MXConnectException, but the finally block still
            // unbinds and terminates before it propagates.
            throw new MXConnectException(e.getMessage());
        } finally {
            if (connected) {
                unbindFromService();
            }

            // Always runs, so reads blocked at close return -1.
            terminateConnection();
        }
    }

    @Override
    @SneakyThrows
    protected void writeRaw(byte[] buffer, int offset, int length) {

        Bundle bundle = new Bundle();
        // Copies only when the slice is not the whole array. For example, offset 2 and length 3 of
        // a 10-byte array sends bytes 2 to 4, while offset 0 and length 10 sends the array as is.
        if (offset > 0 || offset + length < buffer.length) {
            buffer = Arrays.copyOfRange(buffer, offset, offset + length);
        }
        bundle.putByteArray("data", buffer);

        try {
            // Any send failure, including a null serviceMessenger before connection, surfaces as
            // IOException.
            sendMessageToServer(102, bundle);
        } catch (Exception e) {
            throw new IOException("Failed to send IPC message");
        }

        Thread.sleep(1);
    }

    /**
     * Returns 0 at once for length 0. Otherwise it returns between 1 and length buffered bytes, or
     * -1 after termination or interruption.
     */
    @Override
    protected int readRaw(byte[] buffer, int offset, int length, int readTimeout) {
        if (length == 0) return 0;
        log("MXConnectServiceConnector.readImpl","timeout=" + readTimeout);

        int readLen = 0;

        while (true) {
            try {
                // readLock is held from the check to the wait, so data that arrives in between
                // cannot notify before the wait begins.
                synchronized (readLock) {
                    synchronized (receiveBuffer) {
                        // -1 is checked before the buffer, so bytes still buffered when the
                        // connection ended are not returned.
                        if (readOffset == -1) {
                            return -1;
                        }

                        readLen = readBufferedData(buffer, offset, length);
                        if (readLen > 0) {
                            log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                            return readLen;
                        }
                    }

                    // wait releases readLock while waiting, and a readTimeout of 0 waits until
                    // notified. After each wake or timeout the loop checks again, so a timeout by
                    // itself does not end the read.
                    readLock.wait(readTimeout);
                }
            } catch (InterruptedException ex) {
                return -1;
            }
        }
    }

    /**
     * This transport has no login step and reports success for any credentials.
     */
    @Override
    protected boolean login(String login, String password, int timeout) {
        return true;
    }

    /**
     * Sends message 103 with the percentage. Failures, including a call before connection, are
     * ignored.
     */
    protected void sendBatteryPercentage(int percentage) {
        Bundle bundle = new Bundle();
        bundle.putInt("battery_percentage", percentage);
        try {
            sendMessageToServer(103, bundle);
        } catch (Exception e) {
        }
    }


    /**
     * Callers must hold receiveBuffer's lock. Example: with 10 bytes buffered, readOffset 4 and
     * length 8, lenToRead is 6. Bytes 4 to 9 are copied, readOffset reaches 10, and the buffer
     * resets to empty with offset 0.
     */
    private int readBufferedData(byte[] buffer, int offset, int length) {
        // toByteArray returns a fresh copy of every buffered byte, including ones already read.
        byte allBufData[] = receiveBuffer.toByteArray();
        // Limits the count to the unread bytes. With nothing unread it is 0, which readRaw treats
        // as a reason to wait.
        int lenToRead = readOffset + length > allBufData.length ? allBufData.length - readOffset : length;
        System.arraycopy(allBufData, readOffset, buffer, offset, lenToRead);
        if ((readOffset += lenToRead) >= allBufData.length) {
            this.receiveBuffer.reset();
            readOffset = 0;
        }

        return lenToRead;
    }

    /**
     * Message 100 registers this side, and replyTo tells the service where to send later messages.
     * A failure is only logged, so beginConnect then waits out its timeout.
     */
    private void registerEventReceiver() {
        Message msg = Message.obtain(null, 100, 0, 0);
        msg.replyTo = replyMessenger;
        Bundle bundle = new Bundle();
        bundle.putString("package_name", context.getApplicationContext().getPackageName());
        msg.setData(bundle);

        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Both messengers are created before registering, because the registration message
            // needs replyMessenger.
            bound = true;
            serviceMessenger = new Messenger(service);
            replyMessenger = new Messenger(new IncomingMessageHandler(MXConnectServiceConnector.this));
            registerEventReceiver();
        }

        // A lost service connection is handled as a termination, which wakes any blocked read or
        // connect.
        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            bound = false;
            terminateConnection();
        }
    };

    /**
     * Safe to call more than once; each call repeats the marks, and each notify wakes at most one
     * waiter on its lock.
     */
    private void terminateConnection() {
        log("MXConnectServiceConnector.terminate","");
        connected = false;
        synchronized (receiveBuffer) {
            readOffset = -1;
        }
        synchronized (readLock) {
            readLock.notify();
        }
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    /**
     * The message is sent without replyTo. A RemoteException is logged and rethrown to the caller.
     */
    private void sendMessageToServer(int messageId, Bundle bundle) throws RemoteException {
        Message msg = Message.obtain(null, messageId);
        if (bundle != null) {
            msg.setData(bundle);
        }
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            log("sendMessageToServer", "Failed to send message to remote " + e.getMessage());
            throw e;
        }
    }
}
