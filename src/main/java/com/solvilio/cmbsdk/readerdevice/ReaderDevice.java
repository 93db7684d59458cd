package com.solvilio.cmbsdk.readerdevice;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import app.camera.CameraPreview;
import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import results.ComplexResult;
import results.ResultCollector;
import results.SimpleResult;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base proxy for a scanner. It wraps one DataManSystem and turns its connection callbacks and
 * collected results into ReaderDeviceListener calls. Settings are sent as DMCC text commands.
 * Subclasses supply the system through attachSystem or attachSystemWithResults and decide how
 * connectSystem connects.
 */
public abstract class ReaderDevice implements DataManSystem.OnConnectedListener,
        DataManSystem.OnDisconnectedListener, DataManSystem.OnConnectionErrorListener, ResultCollector.ResultListener {

    /**
     * Creates a ReaderDevice proxy for an MX device.
     * @param context Current context.
     * @return A ReaderDevice proxy instance.
     */
    public static ReaderDevice getMXDevice(Context context) {
        return new MxReaderDevice(context);
    }

    /**
     * Creates a ReaderDevice proxy for picking up barcode images from the phone camera.
     * @param activity  The calling activity.
     * @param cameraMode The camera mode.
     * @param previewOptions The preview options.
     * @return  A ReaderDevice proxy instance.
     */
    public static ReaderDevice getPhoneCameraDevice(Activity activity, int cameraMode, int previewOptions) {
        return new PhoneCameraReaderDevice(activity, cameraMode, previewOptions);
    }

    /**
     * Creates a ReaderDevice proxy for picking up barcode images from the phone camera.
     * @param context The calling context; must be an Activity if no container is given.
     * @param cameraMode The camera mode.
     * @param previewOptions The preview options.
     * @param customContainer The layout that contains the camera preview, may be null if context is an Activity
     * @return  A ReaderDevice proxy instance, or null if there is no container and context is not an Activity.
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup customContainer) {
        if (customContainer != null || context instanceof Activity) {
            return new PhoneCameraReaderDevice(context, cameraMode, previewOptions, customContainer);
        } else {
            return null;
        }
    }

    /**
     * Creates a ReaderDevice proxy for picking up barcode images from the phone camera.
     * @param context The calling context; must be an Activity if no container is given.
     * @param cameraMode The camera mode.
     * @param previewOptions The preview options.
     * @param customContainer The layout that contains the camera preview, may be null if context is an Activity
     * @param registrationKey The registration key
     *
     * @return  A ReaderDevice proxy instance, or null if there is no container and context is not an Activity.
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup customContainer, String registrationKey) {
        if (customContainer != null || context instanceof Activity) {
            return new PhoneCameraReaderDevice(context, cameraMode, previewOptions, customContainer, registrationKey);
        } else {
            return null;
        }
    }

    /**
     * Creates a ReaderDevice proxy for picking up barcode images from the phone camera.
     * @param context The calling context; must be an Activity if no container is given.
     * @param cameraMode The camera mode.
     * @param previewOptions The preview options.
     * @param customContainer The layout that contains the camera preview, may be null if context is an Activity
     * @param registrationKey The registration key
     * @param customData Custom data
     *
     * @return  A ReaderDevice proxy instance, or null if there is no container and context is not an Activity.
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup customContainer, String registrationKey, String customData) {
        if (customContainer != null || context instanceof Activity) {
            return new PhoneCameraReaderDevice(context, cameraMode, previewOptions, customContainer, registrationKey, customData);
        } else {
            return null;
        }
    }

    /**
     * Creates a ReaderDevice proxy for a DataMan device connected over Bluetooth.
     * @param context Current context.
     * @param device A Bluetooth remote device of type BluetoothDevice
     * @return A ReaderDevice proxy instance.
     */
    public static ReaderDevice getBluetoothReaderDevice(Context context, BluetoothDevice device) {
        return new BluetoothReaderDevice(context, device);
    }

    public void setCameraPreviewContainer(ViewGroup customContainer)
    {
        system.setCameraPreviewContainer(customContainer);
    }
    /**
     * Enabling a type that is already enabled does nothing. Disabling always rebuilds the
     * collector, even if the type was not enabled.
     */
    private void setResultTypeEnabled(ResultType resultType, boolean enable) {
        EnumSet<ResultType> resultTypes = system.getResultTypes();
        if (enable) {
            if (!resultTypes.contains(resultType)) {
                resultTypes.add(resultType);
                applyResultTypes(resultTypes);
            }
        } else {
            resultTypes.remove(resultType);
            applyResultTypes(resultTypes);
        }
    }

    /**
     * The old collector is stopped first so results are never delivered by two collectors at once.
     * The replacement reuses the same executor.
     */
    private void applyResultTypes(EnumSet<ResultType> resultTypes) {
        if (dispatcher != null) {
            dispatcher.stop();
        }
        system.setResultTypes(resultTypes);
        dispatcher = new ResultCollector(system, resultTypes, executor);
        dispatcher.setListener(this);
    }

    public void loadCameraConfig()
    {
        system.loadCameraConfig();
    }
    public void setReaderDeviceListener(ReaderDeviceListener listener) {
        deviceListener = listener;
    }

    public enum Availability {
        UNKNOWN,
        AVAILABLE,
        UNAVAILABLE
    }

    public abstract Availability getAvailability();

    public abstract boolean startAvailabilityListening();

    public abstract void stopAvailabilityListening();

    public void enableImage(boolean enable) {
        setResultTypeEnabled(ResultType.IMAGE, enable);
    }

    public void enableImageGraphics(boolean enable) {
        setResultTypeEnabled(ResultType.IMAGE_GRAPHICS, enable);
    }

    public void setParser(ResultParser resultParser) {
        parser = resultParser;
    }

    public ResultParser getParser() {
        return parser;
    }

    public void setCameraExposureCompensation( float exposureCompensation) {
        system.setCameraExposureCompensation(exposureCompensation);
    }

    public float[] getCameraExposureCompensationRange() {
        return system.getCameraExposureCompensationRange();
    }

    public void setReadStringEncoding(ReadStringEncoding readStringEncoding) {
        stringEncoding = readStringEncoding;
    }

    public ReadStringEncoding getReadStringEncoding() {
        return stringEncoding;
    }

    public DataManDeviceClass getDeviceClass() {
        return system.getDeviceClass();
    }

    public ConnectionState getConnectionState() {
        return system.getConnectionState();
    }

    /**
     * Only the latest listener is kept, and only softly referenced. If it is collected before the
     * attempt finishes, nobody is told of completion.
     */
    public void connect(final OnConnectionCompletedListener listener) {

        connectionListener = new SoftReference<>(listener);

        // The state is compared around connectSystem so that a change made synchronously is
        // reported at once. Later changes arrive through onConnected, onDisconnected or
        // onConnectionError.
        ConnectionState oldState = getConnectionState();

        connectSystem();

        if (getConnectionState() != oldState && deviceListener != null) {
            deviceListener.onConnectionStateChanged(this);
        }
    }

    public void disconnect() {
        ConnectionState oldState = getConnectionState();

        // Cleared before disconnecting so that a connect still in progress does not report
        // completion afterwards.
        connectionListener = null;
        system.disconnect();

        if (getConnectionState() != oldState && deviceListener != null) {
            deviceListener.onConnectionStateChanged(this);
        }
    }

    /**
     * No response listener is given, so the outcome of the trigger command is not reported to the
     * caller.
     */
    public void startScanning() {
        system.sendCommand("TRIGGER ON");
    }

    public void stopScanning() {
        system.sendCommand("TRIGGER OFF");
    }

    public void beep() {
        system.sendCommand("BEEP 1 1");
    }

    /**
     * A missing or non-numeric payload yields 0; for example, "85" gives 85 but "85%" gives 0. The
     * response error is passed on unchanged.
     */
    public void getDeviceBatteryLevel(final OnDeviceBatteryLevelListener listener) {
        system.sendCommand("GET BATTERY.CHARGE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                if (listener != null) {
                    int batteryLevel = 0;
                    try {
                        if (dmccResponse.getPayLoad() != null) {
                            batteryLevel = Integer.valueOf(dmccResponse.getPayLoad());
                        }

                    } catch (Exception e) {

                    }
                    listener.onDeviceBatteryLevelReceived(
                            ReaderDevice.this,
                            batteryLevel,
                            dmccResponse.getError());
                }
            }
        });
    }

    public void setSymbologyEnabled(final Symbology symbology,
                                      final boolean enable,
                                      final OnSymbologyListener listener) {
        StringBuilder command = new StringBuilder();
        command.append("SET ")
                .append(symbology.getDMCC())
                .append(enable ? " ON" : " OFF");
        // Weak so a pending response does not keep the device alive. The listener receives null as
        // device if the device was collected meanwhile.
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        system.sendCommand(command.toString(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                if (listener != null) {
                    // Reports the requested value, not one read back from the device.
                    listener.onSymbologyEnabled(
                            deviceRef.get(),
                            symbology,
                            enable,
                            dmccResponse.getError());
                }
            }
        });
    }

    public void isSymbologyEnabled(final Symbology symbology, final OnSymbologyListener listener) {
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        system.sendCommand("GET " + symbology.getDMCC(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                if (listener != null) {
                    // Any payload other than exactly "ON", including null after an error, is
                    // reported as false.
                    boolean enabled = "ON".equals(dmccResponse.getPayLoad());
                    listener.onSymbologyEnabled(
                            deviceRef.get(),
                            symbology,
                            enabled,
                            dmccResponse.getError());
                }
            }
        });
    }

    public void setLightsOn(final boolean on, final OnLightsListener listener) {
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        system.sendCommand(createLightCommand().setAll(on), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                if (listener != null) {
                    listener.onLightsOnCompleted(
                            deviceRef.get(),
                            on,
                            dmccResponse.getError());
                }
            }
        });
    }

    public void isLightsOn(final OnLightsListener listener) {
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        final LightCommand command = createLightCommand();
        system.sendCommand(command.get(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                if (listener != null) {
                    // null rather than false when the command failed, so "off" and "unknown" stay
                    // distinct for the listener.
                    Boolean isOn = (dmccResponse.getError() == null)
                            ? command.isOn(dmccResponse)
                            : null;
                    listener.onLightsOnCompleted(
                            deviceRef.get(),
                            isOn,
                            dmccResponse.getError());
                }
            }
        });
    }

    public void resetConfig(final OnResetConfigListener listener) {
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        system.sendCommand("CONFIG.DEFAULT", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                if (listener != null) {
                    listener.onResetConfigCompleted(
                            deviceRef.get(),
                            dmccResponse.getError());
                }
            }
        });
    }

    public boolean isCameraDriverErrorShownAsToast() {
        return CameraPreview.errorsAsToast;
    }

    public void showCameraDriverErrorAsToast(boolean on) {
        CameraPreview.errorsAsToast = on;
    }

    public DataManSystem getDataManSystem() {
        return system;
    }

    /**
     * Set from the GET DEVICE.TYPE reply on each connection. It is null until the first reply
     * arrives.
     */
    protected String deviceType;

    protected abstract void connectSystem();

    protected void attachSystem(DataManSystem system) {
        // Default result types for subclasses that do not choose their own.
        attachSystemWithResults(system, EnumSet.of(ResultType.READ_XML, ResultType.XML_CONTENT));
    }

    /**
     * The field must be assigned before applyResultTypes, which configures and collects through
     * this.system.
     */
    protected void attachSystemWithResults(DataManSystem system, EnumSet<ResultType> resultTypes) {
        system.setOnConnectedListener(this);
        system.setOnDisconnectedListener(this);
        system.setOnConnectionErrorListener(this);
        this.system = system;
        applyResultTypes(resultTypes);
    }

    protected LightCommand createLightCommand() {
        return new DefaultLightCommand();
    }

    /**
     * The connection is reported complete only after the device answers GET DEVICE.TYPE. This way
     * deviceType is already filled when the listeners run.
     */
    @Override
    public void onConnected(DataManSystem system) {
        final WeakReference<ReaderDevice> selfRef = new WeakReference<>(this);
        system.sendCommand("GET DEVICE.TYPE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                deviceType = dmccResponse.getPayLoad();

                if (connectionListener != null) {
                    OnConnectionCompletedListener listener =
                            connectionListener.get();
                    if (listener != null) {
                        listener.onConnectionCompleted(selfRef.get(), null);
                    }
                    // Cleared so that each connect call completes once, through either this path
                    // or onConnectionError.
                    connectionListener = null;
                }

                if (deviceListener != null) {
                    deviceListener.onConnectionStateChanged(selfRef.get());
                }
            }
        });
    }

    @Override
    public void onDisconnected(DataManSystem dataManSystem) {
        if (deviceListener != null) {
            deviceListener.onConnectionStateChanged(this);
        }
    }

    /**
     * A failed attempt completes the pending connect with the exception, then reports a state
     * change.
     */
    @Override
    public void onConnectionError(DataManSystem dataManSystem, Exception exception) {
        if (connectionListener != null) {
            OnConnectionCompletedListener listener =
                    connectionListener.get();
            if (listener != null) {
                listener.onConnectionCompleted(this, exception);
            }
            connectionListener = null;
        }
        if (deviceListener != null) {
            deviceListener.onConnectionStateChanged(this);
        }
    }

    /**
     * If parsing throws, the listener is still notified, with an empty ReadResults.
     */
    @Override
    public void onComplexResultArrived(ComplexResult result) {
        ReadResults parsed;
        try {
            parsed = ReadResults.parse(result, parser, stringEncoding, getDeviceClass());
        } catch (Exception e) {
            // Deliver an empty result set when parsing fails
            parsed = new ReadResults();
        }
        final ReadResults results = parsed;

        if (deviceListener != null) {
            // Posted to the handler's thread. deviceListener is checked again there because it may
            // be cleared before the post runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (deviceListener != null) {
                        deviceListener.onReadResultReceived(ReaderDevice.this, results);
                    }
                }
            });
        }
    }

    @Override
    public void onSimpleResultDropped(SimpleResult result) {
    }

    /**
     * An enum of the available result parsers.
     */
    public enum ResultParser {
        /**
         * No parser is active.
         */
        NONE("None", ""),

        /**
         * The parser is detected automatically.
         */
        AUTO("Automatically detect and parse", ""),

        /**
         * AAMVA parser is active.
         */
        AAMVA("AAMVA", ""),

        /**
         * GS1 parser is active.
         */
        GS1("GS1", "Requires QR, 128, Data Matrix or Databar to be enabled"),

        /**
         * HIBC parser is active.
         */
        HIBC("HIBC", "Requires Data Matrix to be enabled"),

        /**
         * ISBT 128 parser is active.
         */
        ISBT128("ISBT 128", "Requires 128 and Data matrix to be enabled, No FIN remote look-up"),

        /**
         * IUID is active.
         */
        IUID("IUID", "Requires Data Matrix to be enabled"),

        /**
         * SCM parser is active.
         */
        SCM("Structured Carrier Message (SCM)", "Used predominantly by UPS. Requires MaxiCode to be enabled.");

        private String name;
        private String description;

        ResultParser(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * toString gives the display name, so valueOf needs the constant name, such as "ISBT128",
         * not "ISBT 128".
         */
        @Override
        public String toString() {
            return this.name;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * An interface to return result of {@link ReaderDevice#connect(OnConnectionCompletedListener)}.
     */
    public interface OnConnectionCompletedListener {

        /**
         * It is called once a connection attempt is completed.
         * @param device The ReaderDevice instance on which the connect method is called
         * @param error  It is set for connection failures.
         */
        void onConnectionCompleted(ReaderDevice device, Throwable error);
    }

    /**
     * An interface to return result of {@link ReaderDevice#getDeviceBatteryLevel(OnDeviceBatteryLevelListener)}.
     */
    public interface OnDeviceBatteryLevelListener {

        /**
         * It is called when the remote device answers the DMCC command "GET BATTERY.CHARGE".
         * @param device The ReaderDevice instance on which getDeviceBatteryLevel is called
         * @param batteryLevel The reported battery level, 0 if it could not be read
         * @param error It is set if "GET BATTERY.CHARGE" fails on the remote device.
         */
        void onDeviceBatteryLevelReceived(ReaderDevice device, int batteryLevel, Throwable error);
    }

    /**
     * An interface to return result of {@link ReaderDevice#setSymbologyEnabled(Symbology, boolean, OnSymbologyListener)}
     * and {@link ReaderDevice#isSymbologyEnabled(Symbology, OnSymbologyListener)}.
     */
    public interface OnSymbologyListener {

        /**
         * It is called when the remote device answers the symbology command.
         * @param device The ReaderDevice instance on which the symbology method is called
         * @param symbology The symbology enumeration of which the setting is set or queried
         * @param enabled The enablement setting of the symbology
         * @param error It is set if "SET/GET symbology ON/OFF" command fails on the remote device.
         */
        void onSymbologyEnabled(ReaderDevice device, Symbology symbology, Boolean enabled, Throwable error);
    }

    /**
     * An interface to return result of {@link ReaderDevice#setLightsOn(boolean, OnLightsListener)}
     * and {@link ReaderDevice#isLightsOn(OnLightsListener)}.
     */
    public interface OnLightsListener {

        /**
         * It is called when the remote device answers the internal lights command.
         * @param device The ReaderDevice instance on which lightsOn related method is called
         * @param on The value of the internal lights enablement setting, null if it could not be read
         * @param error It is set if "SET/GET LIGHT.INTERNAL-ENABLE ON/OFF" command fails
         * on the remote device.
         */
        void onLightsOnCompleted(ReaderDevice device, Boolean on, Throwable error);
    }

    /**
     * An interface to notify the completion of {@link ReaderDevice#resetConfig(OnResetConfigListener)}.
     */
    public interface OnResetConfigListener {

        /**
         * It is called when the remote device answers the "CONFIG.DEFAULT" command.
         * @param device The ReaderDevice instance on which resetConfig is called
         * @param error It is set if "CONFIG.DEFAULT" command fails on the remote device.
         */
        void onResetConfigCompleted(ReaderDevice device, Throwable error);
    }

    /**
     * Provides a series of information and result callbacks of the remote device
     * instance.
     */
    public interface ReaderDeviceListener {

        /**
         * The connection state changed for this instance.
         * Related methods: {@link ReaderDevice#connect(OnConnectionCompletedListener)}
         */
        void onConnectionStateChanged(ReaderDevice device);

        /**
         * All types of read results are delivered using this callback.
         * @param device	 Associated remote ReaderDevice instance.
         * @param results    Received data content.
         */
        void onReadResultReceived(ReaderDevice device, ReadResults results);

        /**
         * Called when the availability of the device changes.
         */
        void onAvailabilityChanged(ReaderDevice device);
    }

    protected DataManSystem system;

    protected ReaderDeviceListener deviceListener;

    private ExecutorService executor;

    private ResultCollector dispatcher;

    private Handler handler;

    /**
     * Defaults are no parser and the encoding default taken from ReadResultParser.
     */
    private ResultParser parser = ResultParser.NONE;

    private ReadStringEncoding stringEncoding = ReadResultParser.defaultEncoding;

    /**
     * The pending connect callback. It is null whenever no connect is waiting for completion.
     */
    private SoftReference<OnConnectionCompletedListener> connectionListener;

    protected interface LightCommand {
        String set(boolean[] lights);

        String setAll(boolean on);

        String get();

        boolean isOn(DmccResponse response);
    }

    /**
     * Treats the internal lights as one switch through LIGHT.INTERNAL-ENABLE. A read counts as on
     * only for a payload of exactly "ON".
     */
    private static class DefaultLightCommand implements LightCommand {
        @Override
        public String set(boolean[] lights) {
            return null;
        }

        @Override
        public String setAll(boolean on) {
            return "SET LIGHT.INTERNAL-ENABLE " + (on ? "ON" : "OFF");
        }

        @Override
        public String get() {
            return "GET LIGHT.INTERNAL-ENABLE";
        }

        @Override
        public boolean isOn(DmccResponse response) {
            return "ON".equals(response.getPayLoad());
        }
    }

    /**
     * new Handler() binds to the Looper of the constructing thread, which must have one, such as
     * the main thread; read results are posted there. The single-thread executor is shared by
     * every result collector this device creates.
     */
    ReaderDevice() {
        handler = new Handler();
        // The worker ends after a minute without results, so a disconnected or dropped device
        // keeps no thread alive; the next result starts a new one.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }
}
