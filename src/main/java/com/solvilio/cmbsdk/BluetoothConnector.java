/*
 * Opens a Bluetooth RFCOMM serial-port socket to an already paired device and hands its streams to
 * AbstractSystemConnector as the raw transport. beginConnect stops discovery, checks bonding,
 * creates the socket and retries connect under stateLock until the timeout. Meanwhile a timer task
 * closes the socket when time runs out, which aborts a blocked connect. closeTransport takes the
 * same lock to close the streams and socket and to cancel the timer. The connect loop reads a null
 * timer as a request to stop.
 */
package com.solvilio.cmbsdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.BTDeviceNotPairedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import lombok.SneakyThrows;

class BluetoothConnector extends AbstractSystemConnector {

    /**
     * The well-known Serial Port Profile service UUID that the remote device must advertise.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;

    private BluetoothSocket socket;

    private InputStream inputStream;
    private OutputStream outputStream;

    public BluetoothConnector(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Non-null only while beginConnect is trying to connect; clearing it through cancelTimer is
     * how closeTransport tells the retry loop to give up.
     */
    private Timer timer;
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    @SneakyThrows
    @SuppressLint("MissingPermission")
    protected int beginConnect(int timeoutInMillis) {
        // One start time serves both as the retry deadline and as the base for the elapsed time
        // returned at the end.
        long t0 = System.currentTimeMillis();
        // An ongoing discovery scan slows down RFCOMM connections, so it is stopped before
        // connecting.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        // An unpaired device fails at once; with @SneakyThrows the checked exception escapes
        // undeclared.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED ){
            throw new BTDeviceNotPairedException("Please make sure that bluetooth device is paired");
        }

        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);

        // closes the socket when the timeout elapses, aborting a pending connect
        Timer connectTimer = new Timer();
        timer = connectTimer;
        // Closing the socket makes a blocked connect() throw an IOException, so the loop cannot
        // hang past the timeout.
        connectTimer.schedule(new SocketCloseTask(socket), timeoutInMillis);
        IOException connectError = null;
        while (System.currentTimeMillis() - t0 < timeoutInMillis) {
            synchronized (stateLock) {
                // A null timer here means closeTransport ran while this thread waited for the
                // lock.
                if (timer != null) {
                    try {
                        socket.connect();
                        break;
                    } catch (IOException e) {
                        // retry until the timeout elapses
                        connectError = e;
                    }
                } else {
                    break;
                }
            }
        }
        cancelTimer();
        // Out of time, or closed meanwhile, without a connection: the open fails.
        if (!socket.isConnected()) {
            throw new IOException("Failed to connect to the Bluetooth device", connectError);
        }

        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        // Elapsed connect time, e.g. connecting 1200 ms after t0 returns 1200.
        return (int) (System.currentTimeMillis() - t0);
    }

    @Override
    @SneakyThrows
    protected void closeTransport() {
        synchronized (stateLock) {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                }
            } catch (IOException ex) {
                // ignored
            }

            if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();
            if (socket != null) socket.close();

            cancelTimer();
        }
    }

    @Override
    public SystemConnectorState getState() {
        // Reports Closed whenever no socket is connected, whatever state the base class holds.
        return (socket != null && socket.isConnected())
                ? super.getState() : SystemConnectorState.Closed;
    }

    @Override
    @SneakyThrows
    protected void writeRaw(byte[] buffer, int index, int length) {
        if (outputStream != null) {
            outputStream.write(buffer, index, length);
        }
    }

    @Override
    protected int readRaw(byte[] buffer, int index, int length, int timeoutInMillis) {
        if (inputStream != null) {
            try {
                // An IOException becomes -1, the same value as end of stream, so callers see both
                // as no data.
                return inputStream.read(buffer, index, length);
            } catch (IOException ignored) {
            }
        }
        return -1;
    }

    /**
     * The weak reference lets the socket be collected if the connector drops it before the task
     * fires; the task then does nothing.
     */
    private static class SocketCloseTask extends TimerTask {
        private final WeakReference<BluetoothSocket> socketRef;

        SocketCloseTask(BluetoothSocket socket) {
            this.socketRef = new WeakReference<>(socket);
        }

        @Override
        public void run() {
            BluetoothSocket socket = socketRef.get();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {

                }
            }
        }
    }
}
