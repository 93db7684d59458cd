package com.solvilio.cmbsdk.readerdevice;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.DataManSystem;

/**
 * Reader that scans with the phone's own camera. The preview is shown in a full-screen dialog of
 * the Activity, or inside the given container. Built through ReaderDevice.getPhoneCameraDevice.
 */
@SuppressWarnings("deprecation")
public class PhoneCameraReaderDevice extends ReaderDevice {

    PhoneCameraReaderDevice(Activity activity, int cameraMode, int previewOptions) {
        this(DataManSystem.createDataManSystemOverCamera(activity, cameraMode, previewOptions));
    }

    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup customContainer) {
        this(DataManSystem.createDataManSystemOverCamera(context, cameraMode, previewOptions, customContainer));
    }

    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup customContainer, String registrationKey) {
        this(DataManSystem.createDataManSystemOverCamera(context, cameraMode, previewOptions, customContainer, registrationKey));
    }

    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup customContainer, String registrationKey, String customData) {
        this(DataManSystem.createDataManSystemOverCamera(context, cameraMode, previewOptions, customContainer, registrationKey, customData));
    }

    private PhoneCameraReaderDevice(DataManSystem system) {
        attachSystem(system);
    }

    /**
     * AVAILABLE when the phone has at least one camera. That does not change while the app runs.
     */
    @Override
    public Availability getAvailability() {
        return Camera.getNumberOfCameras() > 0 ? Availability.AVAILABLE : Availability.UNAVAILABLE;
    }

    /**
     * There is nothing to watch: the set of cameras is fixed, so no change is ever reported.
     */
    @Override
    public boolean startAvailabilityListening() {
        return true;
    }

    @Override
    public void stopAvailabilityListening() {
    }

    @Override
    protected void connectSystem() {
        system.connect();
    }
}
