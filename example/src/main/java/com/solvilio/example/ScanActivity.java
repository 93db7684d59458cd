/*
 * Scans codes with the phone camera and shows the outcome in a single TextView. onCreate gets a
 * camera ReaderDevice, registers this activity for its events and connects. onConnectionCompleted
 * then either shows the error or starts scanning. Each read result replaces the text, and
 * onDestroy disconnects the reader.
 */
package com.solvilio.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.solvilio.cmbsdk.CameraMode;
import com.solvilio.cmbsdk.PreviewOption;
import com.solvilio.cmbsdk.readerdevice.ReadResult;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

/**
 * Example app: scans one code with the phone's camera (full-screen preview) and shows what was
 * read. The app must hold the CAMERA permission before it connects.
 */
public class ScanActivity extends Activity
        implements ReaderDevice.OnConnectionCompletedListener, ReaderDevice.ReaderDeviceListener {
    private TextView resultView;
    private ReaderDevice reader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultView = new TextView(this);
        resultView.setText("Connecting...");
        setContentView(resultView);

        reader = ReaderDevice.getPhoneCameraDevice(this, CameraMode.NO_AIMER, PreviewOption.DEFAULTS);
        // The listener is registered before connect, so no event is missed between connecting and
        // the first read.
        reader.setReaderDeviceListener(this);
        reader.connect(this);
    }

    @Override
    protected void onDestroy() {
        reader.disconnect();
        super.onDestroy();
    }

    @Override
    public void onConnectionCompleted(ReaderDevice device, Throwable error) {
        // On failure scanning is never started and the error text stays on screen.
        if (error != null) {
            resultView.setText("Cannot use the camera: " + error.getMessage());
            return;
        }
        resultView.setText("Scanning...");
        device.startScanning();
    }

    @Override
    public void onReadResultReceived(ReaderDevice device, ReadResults results) {
        // Only the first result of a batch is shown; a failed read shows "No code read".
        ReadResult result = results.getResultAt(0);
        resultView.setText(result.isGoodRead()
                ? result.getSymbology().getName() + ": " + result.getReadString()
                : "No code read");
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice device) {
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice device) {
    }
}
