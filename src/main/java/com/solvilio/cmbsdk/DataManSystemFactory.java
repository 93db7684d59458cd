package com.solvilio.cmbsdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import java.net.InetAddress;

/**
 * Defines factory layer to create a DataManSystem with a connector to the device.
 */
class DataManSystemFactory {
    /**
     * Creates a DataManSystem which communicates over the network.
     * @param host host address (IP address) of the DataMan device.
     * @return A initialized DataMan system instance.
     */
    static DataManSystem create(InetAddress host) {
        // The connector is given no port here; the three-argument overloads below let the caller
        // pick one.
        return new DataManSystem(new EthernetConnector(host));
    }

    /**
     * Creates a DataManSystem which communicates over the network.
     * @param host host address (IP address) of the DataMan device.
     * @param callbackHandler Handler which is used for event callbacks from the DataMan system.
     * @return A initialized DataMan system instance.
     */
    static DataManSystem create(InetAddress host, Handler callbackHandler) {
        // The callback handler is passed to DataManSystem, which then carries this system's event
        // callbacks.
        return new DataManSystem(new EthernetConnector(host), callbackHandler);
    }

    /**
     * Creates a DataManSystem which communicates over the network using a custom port number.
     * @param host host address (IP address) of the DataMan device.
     * @param port port number of the DataMan device.
     * @return A initialized DataMan system instance.
     */
    static DataManSystem create(InetAddress host, int port) {
        return new DataManSystem(new EthernetConnector(host, port));
    }

    /**
     * Creates a DataManSystem which communicates over the network using a custom port number.
     * @param host host address (IP address) of the DataMan device.
     * @param port port number of the DataMan device.
     * @param callbackHandler Handler which is used for event callbacks from the DataMan system.
     * @return A initialized DataMan system instance.
     */
    static DataManSystem create(InetAddress host, int port, Handler callbackHandler) {
        return new DataManSystem(new EthernetConnector(host, port), callbackHandler);
    }

    /**
     * Creates a DataManSystem which communicates using Bluetooth.
     * @param bluetoothDevice A BluetoothDevice instance.
     * @return A initialized DataMan system instance.
     */
    static DataManSystem create(BluetoothDevice bluetoothDevice) {
        // No overload takes a callback handler for Bluetooth.
        return new DataManSystem(new BluetoothConnector(bluetoothDevice));
    }

    /**
     * Creates a DataManSystem which uses the MXConnectServiceConnector to communicate with the DataMan device.
     * @param context Android Context instance.
     * @return A initialized DataMan system instance.
     */
    static DataManSystem create(Context context) {
        // Delegates with an explicit null handler, so both Context overloads share one
        // construction path.
        return create(context, null);
    }

    /**
     * Creates a DataManSystem which uses the MXConnectServiceConnector to communicate with the DataMan device.
     * @param context Android Context instance.
     * @param callbackHandler Handler which is used for event callbacks from the DataMan system.
     * @return A initialized DataMan system instance.
     */
    static DataManSystem create(Context context, Handler callbackHandler) {
        // The Context goes both to DataManSystem and to the connector. Every call creates a new
        // connector.
        return new DataManSystem(context, new MXConnectServiceConnector(context, false), callbackHandler);
    }

    /**
     * Creates a DataManSystem which uses the CameraConnector to communicate with the camera.
     * @param context Android Context instance.
     * @param cameraMode Camera to use (a CameraMode value).
     * @param previewOptions PreviewOption flags.
     * @return A DataMan system instance.
     */
    static DataManSystem create(Context context, int cameraMode, int previewOptions) {
        // No preview container, license or custom data is set here, unlike the overloads below.
        CameraConnector cameraConnector = new CameraConnector(context, cameraMode, previewOptions);
        // Camera systems from this factory never receive a callback handler.
        return new DataManSystem(cameraConnector);
    }

    /**
     * Creates a DataManSystem which uses the CameraConnector to communicate with the camera, with the preview shown in the given container
     * @param context Android Context instance.
     * @param cameraMode Camera to use (a CameraMode value).
     * @param previewOptions PreviewOption flags.
     * @param previewContainer Preview container
     * @return A DataMan system instance.
     */
    static DataManSystem create(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer) {
        // Both four- and five-argument overloads delegate to the six-argument version, filling in
        // null for what they omit.
        return create(context, cameraMode, previewOptions, previewContainer, null, null);
    }

    /**
     * Creates a DataManSystem which uses the CameraConnector to communicate with the camera, with the preview shown in the given container
     * @param context Android Context instance.
     * @param cameraMode Camera to use (a CameraMode value).
     * @param previewOptions PreviewOption flags.
     * @param previewContainer Preview container
     * @param license License string
     * @return A DataMan system instance.
     */
    static DataManSystem create(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer, String license) {
        return create(context, cameraMode, previewOptions, previewContainer, license, null);
    }

    /**
     * Creates a DataManSystem which uses the CameraConnector to communicate with the camera, with the preview shown in the given container
     * @param context Android Context instance.
     * @param cameraMode Camera to use (a CameraMode value).
     * @param previewOptions PreviewOption flags.
     * @param previewContainer Preview container
     * @param license License string
     * @param customData Custom DATA
     * @return A DataMan system instance.
     */
    static DataManSystem create(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer, String license, String customData) {
        CameraConnector connector = new CameraConnector(context, cameraMode, previewOptions);
        // Set even when null, whereas the license and custom data setters are skipped for null.
        connector.setPreviewContainer(previewContainer);
        if (customData != null) {
            // Custom data is applied before the license when both are given.
            connector.setCustomData(customData);
        }
        if (license != null) {
            connector.setLicense(license);
        }

        return new DataManSystem(connector);
    }
}
