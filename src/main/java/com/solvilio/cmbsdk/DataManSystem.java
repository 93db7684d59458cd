package com.solvilio.cmbsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.enums.TransferDirection;
import com.solvilio.cmbsdk.exceptions.DataManException;
import com.solvilio.cmbsdk.exceptions.IncorrectChecksumException;
import com.solvilio.cmbsdk.exceptions.InvalidCommandException;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;
import com.solvilio.cmbsdk.exceptions.OperationCanceledException;
import com.solvilio.cmbsdk.exceptions.ParameterRejectedException;
import com.solvilio.cmbsdk.exceptions.SystemOfflineException;
import com.solvilio.cmbsdk.exceptions.UnknownErrorException;
import com.solvilio.cmbsdk.interfaces.Logger;

import app.decoding.ResponseDecoder;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DataManSystem implements AbstractSystemConnector.CommandHandledListener {

    public static final int                                 DEFAULT_DMCC_TIMEOUT = 5000;
    public static final int                                 WRITE_CHUNK_SIZE = 4096;

    protected final Object                                  connectionLock = new Object();
    /**
     * Static, so command ids are drawn from one sequence shared by every DataManSystem in the
     * process.
     */
    private final static AtomicInteger                      commandIdCounter = new AtomicInteger(0);

    private final AbstractSystemConnector                   connector;
    private final EventDispatcher                           eventDispatcher;
    private final Handler                                   callbackHandler;
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, CommandInfo>                 pendingCommands = Collections.synchronizedMap(new HashMap<Integer,CommandInfo>());
    /**
     * Decides whether this instance closes the connector, both after a failed connect and on
     * disconnect().
     */
    private final boolean                                   handleConnectorDisconnect;

    private volatile ConnectionState                        connectionState = ConnectionState.Disconnected;
    private DataManDeviceClass deviceClass;

    private ScheduledFuture<?>                              heartbeatFuture;

    private DmccParser                                      responseParser;

    private ScheduledExecutorService                        timeoutExecutor;
    private ScheduledExecutorService                        timerExecutor;


    /**
     * Controls both parsing and dispatch: a read string is then read as a length-prefixed binary
     * payload and decoded with the charset.
     */
    private boolean                                         expectReadStringAsResponse;
    private int                                             timeout;
    private String                                          extraHeaderData;
    private EnumSet<ResultType> resultTypes;
    private Charset                                     charset = StandardCharsets.US_ASCII;
    private boolean                                         liveImageEnabled;
    private boolean                                         heartbeatEnabled;
    private int                                             heartbeatIntervalMs;
    private boolean                                         flushBufferEnabled = true;
    private int                                             disconnectCommandId = -1;
    private boolean                                         batteryReportingEnabled;
    private Context                                         context;
    private ScheduledFuture<?>                              batteryFuture;
    private boolean                                         dmccModeEnabled = true;

    private final List<String> pendingBatchCommands = Collections.synchronizedList(new ArrayList<String>());


    DataManSystem(AbstractSystemConnector connector) {
        this(null, connector, null);
    }

    DataManSystem(AbstractSystemConnector connector, Handler callbackHandler) {
        this(null, connector, callbackHandler);
    }

    DataManSystem(Context context, AbstractSystemConnector connector, Handler callbackHandler) {
        this(context, connector, true, callbackHandler, null);
    }

    DataManSystem(Context context, AbstractSystemConnector connector, boolean handleConnectorDisconnect, Handler callbackHandler, Handler.Callback handlerCallback) {
        super();

        // Handler(Callback) binds to the Looper of the constructing thread, so the constructor
        // must run on a thread that has one. Connector messages are handled on that thread.
        Handler handler = new Handler(new MessageHandler(handlerCallback));
        connector.setConnectionHandler(new AndroidSystemConnectorMessageHandler(handler));

        if(context != null) {
            this.context = context.getApplicationContext();
        }

        this.connector = connector;
        this.handleConnectorDisconnect = handleConnectorDisconnect;

        // Without an explicit handler, listener callbacks run on the main thread.
        if(callbackHandler == null) {
            callbackHandler = new Handler(Looper.getMainLooper());
        }

        this.callbackHandler = callbackHandler;
        this.eventDispatcher = new EventDispatcher(this.callbackHandler);
        this.timeout = DEFAULT_DMCC_TIMEOUT;
        this.heartbeatIntervalMs = 2000;


        // Only MX connectors report battery state. The handler for its poll loop is bound to the
        // constructing thread's Looper.
        boolean isMx = connector instanceof MXConnectServiceConnector;
        if(isMx) {
            this.batteryHandler = new Handler();
            this.batteryReportingEnabled = true;
        }



        // deviceClass stays null for connector types not listed here.
        if(isMx)
        {
            this.deviceClass = DataManDeviceClass.MX;
        }
        else if(connector instanceof CameraConnector)
        {
            this.deviceClass = DataManDeviceClass.PhoneCamera;
            // Phone camera connectors get dmccModeEnabled false, which is passed to the connector
            // with every command.
            dmccModeEnabled = false;
        }
        else if(connector instanceof EthernetConnector)
        {
            this.deviceClass = DataManDeviceClass.Network;
        }
        else if(connector instanceof BluetoothConnector)
        {
            this.deviceClass = DataManDeviceClass.Bluetooth;
        }


    }

    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress host) {
        return DataManSystemFactory.create(host);
    }

    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress host, Handler callbackHandler) {
        return DataManSystemFactory.create(host, callbackHandler);
    }

    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress host, int port) {
        return DataManSystemFactory.create(host, port);
    }

    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress host, int port, Handler callbackHandler) {
        return DataManSystemFactory.create(host, port, callbackHandler);
    }

    @Deprecated
    public static DataManSystem createDataManSystemOverBluetooth(BluetoothDevice device) {
        return DataManSystemFactory.create(device);
    }

    @Deprecated
    public static DataManSystem createDataManSystemForMXDevice(Context context) {
        return DataManSystemFactory.create(context);
    }

    @Deprecated
    public static DataManSystem createDataManSystemForMXDevice(Context context, Handler callbackHandler) {
        return DataManSystemFactory.create(context, callbackHandler);
    }

    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Activity activity, int cameraMode, int previewOptions)  {
        return DataManSystemFactory.create(activity, cameraMode, previewOptions);
    }

    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer) {
        // Returns null when there is neither a preview container nor an Activity to show the
        // preview in.
        if ((previewContainer != null) || (context instanceof Activity)) {
            return DataManSystemFactory.create(context, cameraMode, previewOptions, previewContainer);
        }

        return null;
    }

    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer, String registrationKey)  {
        if ((previewContainer != null) || (context instanceof Activity)) {
            return DataManSystemFactory.create(context, cameraMode, previewOptions, previewContainer, registrationKey);
        }

        return null;
    }

    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer, String registrationKey, String customData)  {
        if ((previewContainer != null) || (context instanceof Activity)) {
            return DataManSystemFactory.create(context, cameraMode, previewOptions, previewContainer, registrationKey, customData);
        }

        return null;
    }

    @Deprecated
    public static DataManSystem createDataManSystemOverConnector(Context context, SystemConnector connector, boolean handleConnectorDisconnect, Handler.Callback handlerCallback) {
        // Throws ClassCastException for a connector that does not extend AbstractSystemConnector.
        return new DataManSystem(context, (AbstractSystemConnector) connector, handleConnectorDisconnect, null, handlerCallback);
    }

    public static String getVersion() {
        return "2.7.7" + " (" + "89" + ")";
    }

    /**
     * The connector is closed and pending commands failed only if it is open or opening. Close
     * errors are ignored, and the state ends as Disconnected either way.
     */
    private void resetConnection() {

        if (this.connector.getState() == SystemConnectorState.Open || this.connector.getState() == SystemConnectorState.Opening) {
            try {
                this.connector.close();
            } catch (Exception e) {
                // do nothing
            }

            this.cleanupConnection();
        }

        this.connectionState = ConnectionState.Disconnected;
    }

    private void scheduleHeartbeat() {
        // After cleanupConnection has shut the executor down this does nothing, so heartbeats stop
        // with the connection.
        if (this.timerExecutor != null && !this.timerExecutor.isShutdown()) {
            this.heartbeatFuture = this.timerExecutor.schedule(new HeartbeatTask(), heartbeatIntervalMs, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelHeartbeat() {
        // Only a heartbeat not yet due is cancelled, and a running one is not interrupted.
        if (heartbeatFuture != null && heartbeatFuture.getDelay(TimeUnit.MILLISECONDS) > 0)
            heartbeatFuture.cancel(false);
    }

    private void enqueueCommand(String commandName, byte[] blob, int timeout, boolean responseExpected, OnResponseReceivedListener responseReceivedListener) {

        // In any state but Connected the command is dropped silently, so its listener is never
        // called.
        if(connectionState != ConnectionState.Connected)
            return;

        final CommandInfo commandInfo = new CommandInfo(this, nextCommandId(), commandName, blob, timeout, responseExpected, responseReceivedListener);
        log("sendCommandImpl", String.format("Queuing command (%d) for execution (%s)", commandInfo.getCommandNumber(), commandName));

        if(connector != null) {
            // Registered before the write, so a fast reply finds its command. The connector
            // reports the handed-over command back through onCommandInfoHandled.
            this.pendingCommands.put(commandInfo.getCommandNumber(), commandInfo);
            this.connector.sendCommand(commandInfo, extraHeaderData, charset, dmccModeEnabled, this);
        }
    }

    /**
     * Connecting is accepted as well as Connected because connect() issues its setup commands
     * through here before the state becomes Connected. In any other state it returns null without
     * sending.
     */
    private DmccResponse executeCommandSync(String commandName, byte[] blob, int timeout, boolean responseExpected) {
        try {
            if(connectionState != ConnectionState.Connecting
                    && connectionState != ConnectionState.Connected) {
                return null;
            }

            final CommandInfo commandInfo = new CommandInfo(this, nextCommandId(), commandName, blob, timeout, responseExpected, null);

            if(connector != null) {
                this.pendingCommands.put(commandInfo.getCommandNumber(), commandInfo);
                this.connector.sendCommand(commandInfo, extraHeaderData, charset, dmccModeEnabled, this);
            }

            // Blocks the calling thread for up to timeout milliseconds. An error stored in the
            // response is thrown instead of returned.
            DmccResponse r = commandInfo.get(timeout);
            if(r.getError() == null) {
                return r;
            } else {
                throw r.getError();
            }
        } catch (Throwable t) {
            // sneakyThrow never returns. Writing it as a throw lets checked exceptions such as
            // TimeoutException leave this method undeclared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Commands are sent one at a time. The next goes out only after the reply to the previous one.
     * An empty list calls the listener at once.
     */
    private void sendNextBatchCommand(final OnBatchCommandsCompletedListener listener) {
        if (!pendingBatchCommands.isEmpty()) {
            final String command = pendingBatchCommands.get(0);
            this.sendCommand(command, new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                    log("sendBatchCommandInternal", "Batch command sent: " + command);
                    // Removes the first equal string, which is the one just sent from index 0.
                    // Duplicates in the batch are therefore each sent once.
                    pendingBatchCommands.remove(command);
                    sendNextBatchCommand(listener);
                }
            });
        } else {
            // no more commands to send
            if (listener != null) {
                listener.onBatchCommandsCompleted(this);
            }
        }
    }

    /**
     * A new image is requested only after the previous reply, so at most one request is
     * outstanding. responseExpected is true so the reply's image bytes are read as a payload.
     */
    private void requestLiveImage(final ImageFormat imageFormat, final ImageSize imageSize, final ImageQuality quality, final OnLiveImageArrivedListener listener) {
        int commandTimeout = this.timeout;
        String command = String.format("LIVEIMG.SEND %s %s %s", imageSize.getValue(), imageFormat.getValue(), quality.getValue());
        this.sendCommand(command, null, commandTimeout, true, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem sender, DmccResponse response) {

                Bitmap image = null;
                // On any error status the listener still gets a callback, with a null image.
                if(response.getStatus() == DmccResponseStatus.NO_ERROR) {
                    // convert to bitmap...
                    image = ResponseDecoder.decodeBitmap(response);
                }

                // call back client
                if(listener != null) {
                    listener.onLiveImageArrived(sender, image);
                }

                // do we need to request more images?
                if(liveImageEnabled) {
                    requestLiveImage(imageFormat, imageSize, quality, listener);
                }
            }
        });
    }

    /**
     * executeCommandSync throws on an error reply, so resultTypes is stored only after the device
     * accepted the value.
     */
    private void sendResultTypes(EnumSet<ResultType> resultTypes) {
        int resultTypeBits = this.resultTypesToBits(resultTypes);
        String command = "SET DATA.RESULT-TYPE " + resultTypeBits;
        this.executeCommandSync(command, null, DEFAULT_DMCC_TIMEOUT, false);
        this.resultTypes = resultTypes;
    }

    /**
     * An EnumSet holds each type once, so each value is added once. When the values are distinct
     * powers of two the sum equals a bitwise OR, for example 1 + 4 = 5.
     */
    private int resultTypesToBits(EnumSet<ResultType> resultTypes) {
        int resultTypeBits = 0;

        for( ResultType resultType : resultTypes ) {
            resultTypeBits += resultType.getValue();
        }

        return resultTypeBits;
    }

    private int nextCommandId() {
        // When the shared counter has reached Integer.MAX_VALUE it is reset to 0, so ids restart
        // at 1 instead of overflowing to negative values. -1 is the id handled as an
        // auto-response.
        commandIdCounter.compareAndSet(Integer.MAX_VALUE, 0);
        return commandIdCounter.incrementAndGet();
    }

    public void setCameraPreviewContainer(ViewGroup previewContainer) {

        if (this.connector instanceof CameraConnector) {
            ((CameraConnector) this.connector).setPreviewContainer(previewContainer);
        } else {
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
        }
    }

    public void loadCameraConfig() {

        if (this.connector instanceof CameraConnector) {
            ((CameraConnector) this.connector).attachDevice();
        } else {
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
        }
    }

    /**
     * Set the desired exposure compensation index. Ensure that the compensation is within the range returned by
     * the following method: getCameraExposureCompensationRange
     * @param value exposure compensation index.
     */
    public void setCameraExposureCompensation(float value) {

        if (this.connector instanceof CameraConnector) {
            ((CameraConnector) this.connector).cameraSession.setExposureCompensation(value);
        } else {
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
        }
    }

    /**
     * @return an array containing the exposure compensation range as min and max value.
     */
    public float[] getCameraExposureCompensationRange() {

        if (this.connector instanceof CameraConnector) {
            return ((CameraConnector) this.connector).cameraSession.getExposureRange();
        } else {
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
        }
    }

    /**
     * Runs as a loop: each reply reposts the task after 60 s, whether or not the reply was an
     * error. While not connected nothing is sent and nothing reposted, so the loop ends.
     */
    private void pollBatteryCharge() {

        if(this.isConnected()) {
            this.sendCommand("GET BATTERY.CHARGE", new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                    if(response.getError() == null){
                        String payLoad = response.getPayLoad();
                        if(payLoad != null) {
                            try {
                                // Non-numeric or missing payloads are ignored. The loop still
                                // continues below.
                                int percentage = Integer.valueOf(payLoad);
                                if(DataManSystem.this.connector instanceof MXConnectServiceConnector) {
                                    ((MXConnectServiceConnector)DataManSystem.this.connector).sendBatteryPercentage(percentage);
                                }
                            } catch (Exception ignored) {}
                        }
                    }

                    // disconnect() removes this callback from batteryHandler to end the loop.
                    DataManSystem.this.batteryHandler.postDelayed(DataManSystem.this.batteryReportTask, 60*1000);
                }
            });
        }
    }

    private class HeartbeatTask implements Runnable {
        @Override
        public void run() {
            // Over Bluetooth no command is sent. An open connector simply reschedules; any other
            // state counts as a missed heartbeat.
            if (deviceClass == DataManDeviceClass.Bluetooth) {
                // We'll check the connector directly for Bluetooth.
                if (DataManSystem.this.connector.getState() != SystemConnectorState.Open) {
                    this.checkHeartbeat(DataManSystem.this);
                } else {
                    scheduleHeartbeat();
                }
            } else {
                // The command's timeout equals the interval. A successful reply does not
                // reschedule here: the read that carries it does, in MessageHandler.
                DataManSystem.this.sendCommand("GET DEVICE.TYPE", null, DataManSystem.this.heartbeatIntervalMs, false, new OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                        if (response.getStatus() != DmccResponseStatus.NO_ERROR) {
                            HeartbeatTask.this.checkHeartbeat(sender);
                        }
                    }
                });
            }
        }

        private void checkHeartbeat(DataManSystem sender) {
            DataManSystem.this.eventDispatcher.notifyHeartbeatResponseMissed(sender);

            // Reschedule heartbeat on missed response
            long diff = new Date().getTime() - DataManSystem.this.connector.getLastOperationTime().getTime();
            // Rescheduled only if heartbeat is still enabled and nothing was exchanged for longer
            // than one interval. Example: with 2000 ms, a last operation 2500 ms ago reschedules,
            // one 1500 ms ago does not.
            if (DataManSystem.this.heartbeatEnabled && diff > DataManSystem.this.heartbeatIntervalMs) {
                DataManSystem.this.scheduleHeartbeat();
            }
        }
    }

    private class MessageHandler implements Handler.Callback {
        private final Handler.Callback callback;

        MessageHandler(Handler.Callback callback) {
            this.callback = callback;
        }

        /**
         * Runs on the thread whose Looper the constructor's Handler was bound to. All incoming
         * bytes are parsed there, one message at a time.
         */
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = false;

            SystemConnectorMessageType messageType = SystemConnectorMessageType.messageTypeFromCode(msg.what);
            if (messageType != null) {
                if (messageType == SystemConnectorMessageType.READ) {
                    // Any incoming data counts as a sign of life. The pending heartbeat is pushed
                    // back, so it only fires after heartbeatIntervalMs without reads.
                    cancelHeartbeat();

                    if (heartbeatEnabled) {
                        scheduleHeartbeat();
                    }

                    byte[] bytes = (byte[]) msg.obj;
                    processIncomingBytes(bytes);
                    result = true;
                } else if (messageType == SystemConnectorMessageType.DISCONNECTED
                        && DataManSystem.this.connectionState != ConnectionState.Disconnected) {
                    cleanupConnection();
                    DataManSystem.this.connectionState = ConnectionState.Disconnected;
                    DataManSystem.this.eventDispatcher.notifyDisconnected(DataManSystem.this);
                }
            }

            // Read messages are consumed here. Everything else, including disconnects, is also
            // offered to the caller's callback.
            if (!result && this.callback != null) {
                result = this.callback.handleMessage(msg);
            }

            return result;
        }
    }

    private Handler batteryHandler;
    private final Runnable batteryReportTask = new BatteryReportTask();
    private class BatteryReportTask implements Runnable {
        @Override
        public void run() {
            DataManSystem.this.pollBatteryCharge();
        }
    }

    private void log(String sender, String message) {
        Logger l = null;
        if(connector != null) {
            l = connector.getLogger();
        }

        if(l != null && l.isEnabled()) {
            l.log(sender, message);
        }
    }

    private void processIncomingBytes(byte[] bytes) {
        int available, ofs = 0;

        while (true) {

            // First, do we have bytes to process? Some messages only contain 'image' bytes...
            if (this.responseParser.getState() == DmccParser.ParserState.BINARY_DATA) {
                // Bytes of the binary payload still missing: the length announced in the header
                // minus what is already buffered. Example: 10000 announced and 4096 buffered
                // leaves 5904.
                int missing = this.responseParser.getBinaryLength() - this.responseParser.getMessage().getBuffer().size();
                // Bytes of this chunk not yet consumed. A payload may span many chunks, and one
                // chunk may hold the end of one payload and the start of the next message.
                available = bytes.length - ofs;

                log("ParserTask.run", "Processing binary data chunk. Data left: " + missing);

                // The chunk ends before the payload does, so all of it is stored and the ofs check
                // below ends the loop. The message stays in BINARY_DATA and continues with the
                // next chunk.
                if (available < missing) {
                    log("ParserTask.run", "We have less bytes than we need, storing " + available + " bytes.");
                    this.responseParser.writeBinary(bytes, ofs, available);
                    ofs += available;
                } else {
                    log("ParserTask.run", "We have more bytes than we need, storing " + missing + " bytes.");
                    // Only the missing bytes are taken. The message is then completed and the
                    // parser reset, so any remaining bytes of this chunk are parsed as the start
                    // of a new message.
                    this.responseParser.writeBinary(bytes, ofs, missing);
                    ofs += missing;

                    this.eventDispatcher.notifyBinaryDataTransferProgress(this, TransferDirection.Incoming, this.responseParser.getBinaryLength(), this.responseParser.getBinaryLength());

                    ResponseData response = this.responseParser.getMessage();
                    this.handleParsedResponse(response);
                    this.responseParser.reset();
                }
            }

            // This check comes after the binary step so that a chunk holding only payload bytes
            // never reaches parseByte.
            if (ofs >= bytes.length) {
                break;
            }

            this.responseParser.parseByte(bytes[ofs]);

            if (this.responseParser.getState() == DmccParser.ParserState.ERROR) {
                this.eventDispatcher.notifyOffProtocolByteReceived(this, bytes[ofs]);
            }

            if (this.responseParser.getState() == DmccParser.ParserState.FOOTER_LF) {
                // The header is complete. The binary length starts at 0 so a plain text response
                // gets no binary payload unless one of the cases below sets a length.
                this.responseParser.setBinaryLength(0);

                boolean binaryData = false;
                // For these statuses the header text is the payload length in bytes, not a result.
                switch (this.responseParser.getMessage().getStatus()) {
                    case IMAGE:
                    case IMAGE_GRAPHICS:
                    case CODE_QUALITY_DATA:
                    case STATUS_EVENT:
                    case XML_STATISTICS:
                    case XML_RESULT:
                        binaryData = true;
                        break;

                    // A read string is read as binary only when expectReadStringAsResponse is set.
                    // Otherwise its text is the result itself and the binary length stays 0.
                    case READ_STRING:
                        if (this.expectReadStringAsResponse) {
                            binaryData = true;
                        }
                        break;
                }

                if (binaryData) {
                    try {
                        // Header text that is not a number gives a length of 0, and the message is
                        // treated as having no payload.
                        this.responseParser.setBinaryLength(Integer.parseInt(this.responseParser.getMessage().getText()));
                    } catch (NumberFormatException ex) {
                        this.responseParser.setBinaryLength(0);
                        log("ParserTask.run", "Response not being able to be parsed as a number");
                    }
                } else if (this.responseParser.getMessage().getStatus() == DmccResponseStatus.NO_ERROR) {
                    // A successful command reply carries a payload only if its command was sent
                    // with responseExpected set, as live image requests are. Other replies keep
                    // length 0.
                    CommandInfo commandInfo = this.pendingCommands.get(this.responseParser.getMessage().getCommandId());
                    if (commandInfo != null && commandInfo.getResponseExpected()) {
                        try {
                            this.responseParser.setBinaryLength(Integer.parseInt(this.responseParser.getMessage().getText()));
                        } catch (NumberFormatException ex) {
                            this.responseParser.setBinaryLength(0);
                            log("ParserTask.run", "Response not being able to be parsed as a number");
                        }
                    }
                }

                // The progress event at 0 fires only if the parser actually switched into binary
                // mode for this length.
                this.responseParser.beginBinary(this.responseParser.getBinaryLength());
                if (this.responseParser.getState() == DmccParser.ParserState.BINARY_DATA) {
                    this.eventDispatcher.notifyBinaryDataTransferProgress(this, TransferDirection.Incoming, this.responseParser.getBinaryLength(), 0);
                }
            }

            // ofs is the position within the current chunk, not within the payload. Progress is
            // therefore reported at every 4096th byte of a chunk, including its first byte.
            if (this.responseParser.getState() == DmccParser.ParserState.BINARY_DATA && ofs % 4096 == 0) {
                this.eventDispatcher.notifyBinaryDataTransferProgress(this, TransferDirection.Incoming, this.responseParser.getBinaryLength(), this.responseParser.getMessage().getBuffer().size());
            }

            if (this.responseParser.getState() == DmccParser.ParserState.AT_MESSAGE_END) {
                // A final progress event is sent only for messages that had a payload.
                if (this.responseParser.getBinaryLength() > 0) {
                    this.eventDispatcher.notifyBinaryDataTransferProgress(this, TransferDirection.Incoming, this.responseParser.getBinaryLength(), this.responseParser.getBinaryLength());
                }

                ResponseData response = this.responseParser.getMessage();
                this.handleParsedResponse(response);

                this.responseParser.reset();
            }
            // Only the single byte handed to parseByte is counted here. The binary step advances
            // ofs by its own count.
            ofs++;
        }
    }

    private void handleParsedResponse(ResponseData responseData) {
        byte[] buffer = responseData.getBuffer() != null ? responseData.getBuffer().toByteArray() : null;
        final DmccResponse response = new DmccResponse(responseData.getCommandId(), responseData.getResponseId(), responseData.getStatus(), responseData.getText(), buffer);
        // A request id of -1 marks a message not tied to a command. It goes to the event listeners
        // instead of completing a pending command.
        if (response.getRequestId() == -1) {
            this.dispatchAutoResponse(response);
        } else if (response.getRequestId() == this.disconnectCommandId) {
            this.disconnectCommandId = -1;
            resetConnection();
        } else {
            this.completeCommand(response);
        }
    }

    private void dispatchAutoResponse(DmccResponse response) {
        log("processAutoResponse", String.format("Processing auto-response - CommandID = %d, Status = %d", response.getRequestId(), response.getStatus().getValue()));

        switch (response.getStatus()) {
            case XML_STATISTICS:
                this.dispatchXmlStatistics(response);
                break;

            case XML_RESULT:
                this.dispatchXmlResult(response);
                break;

            case IMAGE:
                this.dispatchImage(response);
                break;

            case IMAGE_GRAPHICS:
                this.dispatchImageGraphics(response);
                break;

            case TRAINIG_RESULT:
                this.dispatchTrainingResult(response);
                break;

            case CODE_QUALITY_DATA:
                this.dispatchCodeQualityData(response);
                break;

            case STATUS_EVENT:
                this.dispatchStatusEvent(response);
                break;

            case READ_STRING:
                this.dispatchReadString(response);
                break;
        }
    }

    private void completeCommand(DmccResponse response) {
        // Removing the entry makes a command complete at most once. A response whose entry is
        // already gone, because it was completed, cancelled by cleanupConnection or never
        // registered, is logged and dropped.
        CommandInfo commandInfo = this.pendingCommands.remove(response.getRequestId());
        if (commandInfo != null) {
            switch (response.getStatus()) {
                case NO_ERROR:
                    log("processCommandResponse", String.format("Completing command [#%d]", response.getRequestId()));
                    commandInfo.complete(response);
                    break;

                case INVALID_COMMAND:
                    log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getRequestId(), response.getStatus().getValue()));
                    commandInfo.fail(new InvalidCommandException(commandInfo.getCommandName(), response.getStatus()));
                    break;

                case INVALID_PARAM_OR_MISSING_FEATURE:
                    log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getRequestId(), response.getStatus().getValue()));
                    commandInfo.fail(new InvalidParameterException(commandInfo.getCommandName(), response.getStatus()));
                    break;

                case PARAMETER_REJECTED:
                    log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getRequestId(), response.getStatus().getValue()));
                    commandInfo.fail(new ParameterRejectedException(commandInfo.getCommandName(), response.getStatus()));
                    break;

                case READER_OFFLINE:
                    log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getRequestId(), response.getStatus().getValue()));
                    commandInfo.fail(new SystemOfflineException(commandInfo.getCommandName(), response.getStatus()));
                    break;

                case INCORRECT_CHECKSUM:
                    log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getRequestId(), response.getStatus().getValue()));
                    commandInfo.fail(new IncorrectChecksumException(commandInfo.getCommandName(), response.getStatus()));
                    break;

                default:
                    log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getRequestId(), response.getStatus().getValue()));
                    commandInfo.fail(new UnknownErrorException(commandInfo.getCommandName(), response.getStatus()));
                    break;
            }
        } else {
            log("processCommandResponse", String.format("Response to command [#%d] arrived too late, ignoring response. Status: %s", response.getRequestId(), response.getStatus().toString()));
        }
    }

    private void dispatchReadString(DmccResponse response) {
        // With the flag set, the text was received as a binary payload and is decoded with the
        // current charset. Otherwise the header payload is passed as is.
        if (this.expectReadStringAsResponse) {
            try {
                String result = ResponseDecoder.decodeString(response, this.charset);
                this.eventDispatcher.notifyReadStringArrived(this, response.getResponseId(), result);
            } catch (Exception ex) {
                // decoding errors are ignored
            }
        } else {
            this.eventDispatcher.notifyReadStringArrived(this, response.getResponseId(), response.getPayLoad());
        }
    }

    private void dispatchXmlResult(DmccResponse response) {
        try {
            String result = ResponseDecoder.decodeString(response, this.charset);
            this.eventDispatcher.notifyXmlResultArrived(this, response.getResponseId(), result);
        } catch (Exception ex) {
            // decoding errors are ignored
        }
    }

    private void dispatchXmlStatistics(DmccResponse response) {
        try {
            String statistics = ResponseDecoder.decodeString(response, this.charset);
            this.eventDispatcher.notifyXmlStatisticsArrived(this, statistics);
        } catch (Exception ex) {
            // decoding errors are ignored
        }
    }

    private void dispatchImage(DmccResponse response) {
        this.eventDispatcher.notifyImageArrived(this, response.getResponseId(), response);
    }

    private void dispatchImageGraphics(DmccResponse response) {
        try {
            String graphics = ResponseDecoder.decodeString(response, this.charset);
            this.eventDispatcher.notifyImageGraphicsArrived(this, response.getResponseId(), graphics);
        } catch (Exception ex) {
            // decoding errors are ignored
        }
    }

    private void dispatchTrainingResult(DmccResponse response) {
        this.eventDispatcher.notifyTrainingResultArrived(this, response.getPayLoad());
    }

    private void dispatchCodeQualityData(DmccResponse response) {
        // Code quality data arrives as a length-prefixed binary, like the XML result.
        try {
            String qualityData = ResponseDecoder.decodeString(response, this.charset);
            this.eventDispatcher.notifyCodeQualityDataArrived(this, qualityData);
        } catch (Exception ex) {
            // decoding errors are ignored
        }
    }

    private void dispatchStatusEvent(DmccResponse response) {
        try {
            String statusEvent = ResponseDecoder.decodeString(response, this.charset);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            // Documents containing a DOCTYPE are rejected by the parser. They end in the catch
            // below and produce no event.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(statusEvent)));

            XPathFactory xpFactory = XPathFactory.newInstance();
            XPath xpath = xpFactory.newXPath();
            // Relative to the document, so the root element must be event.
            Node node = (Node) xpath.evaluate("event/connection/status", doc, XPathConstants.NODE);
            if (node != null) {
                // online and offline, in any letter case, get their own events. Any other status,
                // or none, passes the raw XML to the status event listener.
                if ("online".equals(node.getTextContent().toLowerCase(Locale.US))) {
                    this.eventDispatcher.notifySystemWentOnline(this);
                } else if ("offline".equals(node.getTextContent().toLowerCase(Locale.US))) {
                    this.eventDispatcher.notifySystemWentOffline(this);
                } else {
                    this.eventDispatcher.notifyStatusEventArrived(this, statusEvent);
                }
            } else {
                this.eventDispatcher.notifyStatusEventArrived(this, statusEvent);
            }
        } catch (Exception ex) {
            // decoding and parsing errors are ignored
        }
    }

    /**
     * Every waiting command is failed with OperationCanceledException so synchronous callers stop
     * waiting. The map lock is held because iterating a synchronized map requires it.
     */
    private void cleanupConnection() {
        log("cleanupConnection", "cleanup started");
        synchronized (this.pendingCommands) {
            for (CommandInfo command : this.pendingCommands.values()) {
                command.fail(new OperationCanceledException(command.getCommandName(), DmccResponseStatus.NO_ERROR));
            }

            this.pendingCommands.clear();
        }

        if (this.timerExecutor != null) {
            this.timerExecutor.shutdown();
        }

        if (this.timeoutExecutor != null) {
            this.timeoutExecutor.shutdown();
        }
    }

    public boolean getExpectReadStringAsResponse() {
        return this.expectReadStringAsResponse;
    }

    public void setExpectReadStringAsResponse(boolean value) {
        this.expectReadStringAsResponse = value;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getExtraHeaderData() {
        return this.extraHeaderData;
    }

    public void setExtraHeaderData(String extraHeaderData) {
        this.extraHeaderData = extraHeaderData;
    }

    public EnumSet<ResultType> getResultTypes() {
        return this.resultTypes;
    }

    /**
     * While not connected the types are only stored and are sent during connect(). A failure of
     * the command sent here is not reported.
     */
    public void setResultTypes(EnumSet<ResultType> resultTypes) {
        if (this.connectionState == ConnectionState.Connected) {
            this.sendCommand("SET DATA.RESULT-TYPE " + this.resultTypesToBits(resultTypes), null);
        }

        this.resultTypes = resultTypes;
    }

    public Charset getCharset() {
        return this.charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public boolean isLiveImageEnabled() {
        return this.liveImageEnabled;
    }

    public boolean isHeartbeatEnabled() {
        return this.heartbeatEnabled;
    }

    public void setFlushBufferEnabled(boolean flushBufferEnabled) {
        this.flushBufferEnabled = flushBufferEnabled;
    }

    public boolean isFlushBufferEnabled(){
        return this.flushBufferEnabled;
    }

    Logger getLogger() {

        if(connector != null) {
            return connector.getLogger();
        }
        return null;
    }

    public void setLogger(Logger logger) {
        this.connector.setLogger(logger);
    }

    public void setOnConnectedListener(OnConnectedListener listener) {
        this.eventDispatcher.setConnectedListener(listener);
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        this.eventDispatcher.setConnectionErrorListener(listener);
    }

    public void setOnDisconnectedListener(OnDisconnectedListener listener) {
        this.eventDispatcher.setDisconnectedListener(listener);
    }

    public void setOnBinaryDataTransferProgressListener(OnBinaryDataTransferProgressListener listener) {
        this.eventDispatcher.setBinaryDataTransferProgressListener(listener);
    }

    public void setOnOffProtocolByteReceivedListener(OnOffProtocolByteReceivedListener listener) {
        this.eventDispatcher.setOffProtocolByteReceivedListener(listener);
    }

    public void setOnReadStringArrivedListener(OnReadStringArrivedListener listener) {
        this.eventDispatcher.setReadStringArrivedListener(listener);
    }

    public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener) {
        this.eventDispatcher.setXmlResultArrivedListener(listener);
    }

    public void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener listener) {
        this.eventDispatcher.setXmlStatisticsArrivedListener(listener);
    }

    public void setOnImageArrivedListener(OnImageArrivedListener listener) {
        this.eventDispatcher.setImageArrivedListener(listener);
    }

    public void setOnImageDataArrivedListener(OnImageDataArrivedListener listener) {
        this.eventDispatcher.setImageDataArrivedListener(listener);
    }

    public void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener listener) {
        this.eventDispatcher.setImageGraphicsArrivedListener(listener);
    }

    public void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener listener) {
        this.eventDispatcher.setTrainingResultArrivedListener(listener);
    }

    public void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener listener) {
        this.eventDispatcher.setCodeQualityDataArrivedListener(listener);
    }

    public void setOnStatusEventArrivedListener(OnStatusEventArrivedListener listener) {
        this.eventDispatcher.setStatusEventArrivedListener(listener);
    }

    public void setOnSystemWentOnlineListener(OnSystemWentOnlineListener listener) {
        this.eventDispatcher.setSystemWentOnlineListener(listener);
    }

    public void setOnSystemWentOfflineListener(OnSystemWentOfflineListener listener) {
        this.eventDispatcher.setSystemWentOfflineListener(listener);
    }

    public void setOnHeartbeatResponseMissedListener(OnHeartbeatResponseMissedListener listener) {
        this.eventDispatcher.setHeartbeatResponseMissedListener(listener);
    }

    Handler getCallbackHandler() {
        return this.callbackHandler;
    }

    Map<Integer, CommandInfo> getPendingCommands() {
        return this.pendingCommands;
    }

    @Deprecated
    public ConnectionState getState() {
        return this.connectionState;
    }

    public boolean connect() {
        return this.connect("admin", "");
    }

    public boolean connect(final String userName, final String password) {
        // The check and the switch to Connecting happen under one lock, so only one of several
        // concurrent calls starts a connection. The others return false.
        synchronized (this.connectionLock) {
            if (this.connectionState != ConnectionState.Disconnected) {
                return false;
            }
            this.connectionState = ConnectionState.Connecting;
        }
        // Replies to commands from an earlier connection must not match ids on this one.
        this.pendingCommands.clear();
        // Opening the connector and the synchronous setup commands block, so they run off the
        // calling thread. The result arrives through the connected or connection error events.
        ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
        connectExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A connector that is already open is reused without logging in again.
                if (connector.getState() != SystemConnectorState.Open) {
                    try {
                        connector.open(userName, password, timeout);
                    } catch (Exception ex) {
                        connectionState = ConnectionState.Disconnected;
                        eventDispatcher.notifyConnectionError(DataManSystem.this, ex);
                        return;
                    }
                }

                // create the response parser
                responseParser = new DmccParser(connector.getLogger());

                // executors for command timeouts, heartbeat and battery reporting
                timeoutExecutor = Executors.newScheduledThreadPool(0);
                timerExecutor = Executors.newSingleThreadScheduledExecutor();

                try {


                    try {
                        // This command and the next are required. Their failure is rethrown and
                        // aborts the connection in the outer catch. The setup commands after them
                        // are best effort and only logged.
                        executeCommandSync("SET COM.DMCC-RESPONSE 1", null, DEFAULT_DMCC_TIMEOUT, false);
                    } catch (Exception ex) {
                        log("Connect", String.format("Command failed: SET COM.DMCC-RESPONSE 1 (%s)", ex.getMessage()));
                        throw ex;
                    }

                    try {
                        executeCommandSync("SET COM.DMCC-HEADER 1", null, DEFAULT_DMCC_TIMEOUT, false);
                    } catch (Exception ex) {
                        log("Connect", String.format("Command failed: SET COM.DMCC-HEADER 1 (%s)", ex.getMessage()));
                        throw ex;
                    }

                    try {
                        // resultTypes set before connecting are sent here. setResultTypes only
                        // sends directly while Connected.
                        sendResultTypes(resultTypes);
                    } catch (Exception ex) {
                        log("Connect", String.format("Command failed: SetResultTypes (%s)", ex.getMessage()));
                    }

                    try {
                        executeCommandSync("SET COM.DMCC-EVENT 255", null, DEFAULT_DMCC_TIMEOUT, false);
                    } catch (Exception ex) {
                        log("Connect", String.format("Command failed: SET COM.DMCC-EVENT 255 (%s)", ex.getMessage()));
                    }

                    if (flushBufferEnabled) {
                        try {
                            executeCommandSync("COM.BUFFER-START-SEND", null, DEFAULT_DMCC_TIMEOUT, false);
                        } catch (Exception ex) {
                            log("Connect", String.format("Action failed: COM.BUFFER-START-SEND (%s)", ex.getMessage()));
                        }
                    }

                    // check if connection has just been initiated to disconnect
                    if (connectionState == ConnectionState.Disconnecting) {
                        return;
                    }

                    // check if the connection has been closed meanwhile
                    if (connectionState == ConnectionState.Disconnected) {
                        return;
                    }

                    // report the battery state periodically
                    if(batteryReportingEnabled) {
                        // First report after 30 s, then every 30 s. batteryReportingEnabled is set
                        // only for MX connectors.
                        batteryFuture = timerExecutor.scheduleAtFixedRate(new BatteryReporter(), 30000, 30000, TimeUnit.MILLISECONDS);
                    }

                } catch (Exception ex) {

                    // Disconnecting keeps connect() and disconnect() from starting while the
                    // failed attempt is unwound.
                    connectionState = ConnectionState.Disconnecting;

                    // Only when this instance manages the connector is it closed and the error
                    // reported. Otherwise the connector stays open, only this attempt's commands
                    // and executors are released, and no error event fires.
                    if (handleConnectorDisconnect) {
                        resetConnection();

                        // notify connection error
                        eventDispatcher.notifyConnectionError(DataManSystem.this, ex);
                    } else {
                        cleanupConnection();
                        connectionState = ConnectionState.Disconnected;
                    }
                    return;
                }

                // Connected must be set before listeners are notified, because sendCommand drops
                // commands in any other state.
                connectionState = ConnectionState.Connected;

                // notify connection ready...
                eventDispatcher.notifyConnected(DataManSystem.this);

                // Poll the battery last
                if(connector instanceof MXConnectServiceConnector) {
                    // Polled after Connected is set, since pollBatteryCharge sends nothing
                    // otherwise. Each reply schedules the next poll.
                    pollBatteryCharge();
                }
            }
        });
        // The worker ends once the attempt has run.
        connectExecutor.shutdown();

        return true;
    }

    @SuppressWarnings("WeakerAccess")
    public void disconnect() {

        log("disconnect", "Disconnect called state: " + this.connectionState);
        synchronized (this.connectionLock) {
            if (this.connectionState == ConnectionState.Disconnected
                    || this.connectionState == ConnectionState.Disconnecting) {
                return;
            }
            this.connectionState = ConnectionState.Disconnecting;
        }
        log("disconnect", "Disconnecting...");
        // Emptying the batch ends a running batch chain after its current reply.
        this.pendingBatchCommands.clear();
        ExecutorService disconnectExecutor = Executors.newSingleThreadExecutor();
        disconnectExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stops the 60 s MX battery poll loop.
                if(DataManSystem.this.batteryHandler != null) {
                    DataManSystem.this.batteryHandler.removeCallbacks(batteryReportTask);
                }

                if(batteryReportingEnabled && DataManSystem.this.batteryFuture != null){
                    DataManSystem.this.batteryFuture.cancel(false);
                }

                // Same split as on a connection error. Only a managed connector is closed;
                // otherwise it stays open and only this session's commands and executors are
                // released. The disconnected event fires in both cases.
                if (handleConnectorDisconnect) {
                    resetConnection();
                } else {
                    cleanupConnection();
                    connectionState = ConnectionState.Disconnected;
                }

                DataManSystem.this.eventDispatcher.notifyDisconnected(DataManSystem.this);
            }
        });
        disconnectExecutor.shutdown();
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.Connected;
    }

    /**
     * Returns the device type.
     *
     * @return {@link DataManDeviceClass}
     *      Device Type;
     *
     */
    public DataManDeviceClass getDeviceClass(){
        return deviceClass;
    }

    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    /**
     * Sends a command to the reader in order to query for data.
     * This is an asynchronous call. The command response can be
     * received via the event listener
     *
     * @param command
     *      The command to be sent to the device.
     */
    public void sendCommand(String command){
        // Uses the current default timeout and expects no binary payload in the reply.
        this.enqueueCommand(command, null, this.timeout, false, null);
    }

    /**
     * Sends a command to the reader in order to query for data.
     * This is an asynchronous call.
     *
     * @param command
     *      The command to be sent to the device.
     * @param listener
     *      The response received event listener.
     */
    public void sendCommand(String command, OnResponseReceivedListener listener){
        this.enqueueCommand(command, null, this.timeout, false, listener);
    }

    /**
     * Sends a command to the reader in order to query for data.
     * This is an asynchronous call.
     * The command response can be received via the event listener or
     * by using the response received in the listener
     *
     * @param command
     *      The command to be sent to the device.
     * @param commandData
     *      The command data buffer.
     * @param commandTimeout
     *      The command timeout.
     * @param expectBinaryResponse
     *      Is response binary.
     * @param listener
     *      The response received event listener.
     */
    public void sendCommand(String command, byte[] commandData, int commandTimeout, boolean expectBinaryResponse, OnResponseReceivedListener listener){
        this.enqueueCommand(command, commandData, commandTimeout, expectBinaryResponse, listener);
    }

    /**
     * Sends a command to the reader in order to query for data.
     * This is a synchronous call
     *
     * @param command
     *      The command to be sent to the device.
     * @param blob
     *      The command data buffer.
     * @param timeoutMilliseconds
     *      The command timeout.
     * @param expectBinaryResponse
     *      Is response binary.
     * @return DmccResponse
     *      the response object.
     */
    public DmccResponse sendCommandSync(String command, byte[] blob, int timeoutMilliseconds, boolean expectBinaryResponse) {
        // Only DataMan, interrupt, timeout and I/O exceptions reach the caller. Any other failure,
        // and any call while not Connected, yields null.
        if (connectionState == ConnectionState.Connected) {
            try {
                return this.executeCommandSync(command, blob, timeoutMilliseconds, expectBinaryResponse);
            } catch (Exception e) {
                if (e instanceof DataManException || e instanceof InterruptedException
                        || e instanceof TimeoutException || e instanceof IOException) {
                    throw sneakyThrow(e);
                }
                // any other error yields a null response
            }
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    @Deprecated
    public void sendBatchCommands(List<String> commands, OnBatchCommandsCompletedListener listener) {
        this.pendingBatchCommands.addAll(commands);
        sendNextBatchCommand(listener);
    }

    /**
     * Sends a command to the reader to acquire a live image from the reader or camera.
     *
     * @param imageFormat
     *      The image format enumeration.
     * @param size
     *      The image size enumeration.
     * @param quality
     *      The image quality enumeration.
     * @param listener
     *      The live image arrived event listener.
     */
    public void enableLiveImage(final ImageFormat imageFormat, final ImageSize size, final ImageQuality quality, final OnLiveImageArrivedListener listener) {
        // The flag is set before the mode command so the request loop keeps going once it starts.
        // If setting the mode fails, the listener gets one null image and no request is made.
        this.liveImageEnabled = true;

        this.sendCommand("SET LIVEIMG.MODE 2", new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                if (response.getStatus() == DmccResponseStatus.NO_ERROR) {
                    requestLiveImage(imageFormat, size, quality, listener);
                } else {
                    if (listener != null) {
                        listener.onLiveImageArrived(sender, null);
                    }
                }
            }
        });
    }

    /**
     * Sends a command to the reader to stop acquiring live images from the reader or camera.
     */
    public void disableLiveImage() {
        // Cleared before the mode command. A reply already on its way then triggers no further
        // request.
        this.liveImageEnabled = false;
        this.sendCommand("SET LIVEIMG.MODE 0");
    }

    /**
     * Enables heartbeating. DMCC Heartbeat command will be sent at the
     * specified interval of time.
     *
     * @param interval
     *      The heartbeat time interval.
     */
    public void enableHeartbeat(int interval) {
        this.heartbeatEnabled = true;
        this.heartbeatIntervalMs = interval;

        // While not connected only the settings are stored. With heartbeat enabled, the first read
        // after connecting schedules the first beat.
        if (this.connectionState == ConnectionState.Connected) {
            this.cancelHeartbeat();
            this.scheduleHeartbeat();
        }
    }

    /**
     * Disables heartbeating.
     */
    public void disableHeartbeat() {
        this.heartbeatEnabled = false;
        this.cancelHeartbeat();
    }

    /**
     * Called by the connector once a command has been handed over. A command whose write failed
     * is unregistered and not timed. Otherwise it is run on timeoutExecutor after its timeout.
     */
    @Override
    public void onCommandInfoHandled(CommandInfo commandInfo) {

        if (commandInfo.getError() != null) {
            this.pendingCommands.remove(commandInfo.getCommandNumber());
            return;
        }

        try {
            this.timeoutExecutor.schedule(commandInfo, commandInfo.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            log("WriterTask.writeCommand", "Failed to schedule command" + ex.toString());
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    private class BatteryReporter implements Runnable {
        @Override
        public void run() {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the current sticky battery broadcast without
            // registering anything.
            Intent batteryStatus = DataManSystem.this.context.registerReceiver(null, intentFilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Float division so the ratio is not truncated to 0. Example: level 3 and scale 4 give
            // 0.75, reported as 75.
            float batteryPct = level / (float)scale;
            int batteryPercent = (int) (batteryPct * 100);
            DataManSystem.this.sendCommand("SET MOBILE-DEVICE.BATTERY-STATE " + batteryPercent);

            DataManSystem.this.log(BatteryReporter.class.getSimpleName(), "Reporting Battery Percent: " + batteryPercent);
        }
    }

    /**
     * Defines an interface to receive heartbeat Command timed out events.
     */
    public interface OnHeartbeatResponseMissedListener {
        /**
         * Event handler method, fired when a heartbeat message is not returned from the device.
         * @param sender The DataManSystem instance the event originated from.
         */
        void onHeartbeatResponseMissed(DataManSystem sender);
    }

    /**
     * Defines an interface to receive incoming live images.
     */
    public interface OnLiveImageArrivedListener {
        /**
         * Event handler method, fired when a live image has arrived.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param image The live image frame.
         */
        void onLiveImageArrived(DataManSystem sender, Bitmap image);
    }

    /**
     * Defines an interface to be notified when batch commands completed.
     */
    public interface OnBatchCommandsCompletedListener {
        /**
         * Event handler method, fired when all batch commands are sent.
         *
         * @param sender The DataManSystem instance the event originated from.
         */
        void onBatchCommandsCompleted(DataManSystem sender);
    }

    /**
     * Defines an interface to be notified when Command responses arrive.
     */
    public interface OnResponseReceivedListener {
        /**
         * Event handler method, fired when a Command response has arrived.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param response The response object.
         */
        void onResponseReceived(DataManSystem sender, DmccResponse response);
    }

    /**
     * Defines an interface to receive system went offline events.
     */
    public interface OnSystemWentOfflineListener {
        /**
         * Event handler method, fired when an XML status event arrives stating the device is offline.
         *
         * @param sender The DataManSystem instance the event originated from.
         */
        void onSystemWentOffline(DataManSystem sender);
    }

    /**
     * Defines an interface to receive system went online events.
     */
    public interface OnSystemWentOnlineListener {
        /**
         * Event handler method, fired when an XML status event arrives stating the device is online.
         *
         * @param sender The DataManSystem instance the event originated from.
         */
        void onSystemWentOnline(DataManSystem sender);
    }

    /**
     * Defines an interface to receive status events.
     */
    public interface OnStatusEventArrivedListener {
        /**
         * Event handler method, fired when an XML status event arrives.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param statusEvent The status event data as XML.
         */
        void onStatusEventArrived(DataManSystem sender, String statusEvent);
    }

    /**
     * Defines an interface to receive code quality data events.
     */
    public interface OnCodeQualityDataArrivedListener {
        /**
         * Event handler method, fired when code quality data arrived from the device.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param qualityData The Code quality data as XML.
         */
        void onCodeQualityDataArrived(DataManSystem sender, String qualityData);
    }

    /**
     * Defines an interface to receive training results.
     */
    public interface OnTrainingResultArrivedListener {
        /**
         * Event handler method, fired when training result arrived from the device.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param trainingResult The training result data.
         */
        void onTrainingResultArrived(DataManSystem sender, String trainingResult);
    }

    /**
     * Defines an interface to receive incoming image overlay data.
     */
    public interface OnImageGraphicsArrivedListener {
        /**
         * Event handler method, fired when incoming image graphics data arrived from the device.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param responseId The message response Id.
         * @param graphics The image graphics.
         */
        void onImageGraphicsArrived(DataManSystem sender, int responseId, String graphics);
    }

    /**
     * Defines an interface to receive incoming image as bytes.
     */
    public interface OnImageDataArrivedListener {
        /**
         * Event handler method, fired when incoming image data has arrived from the device.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param responseId The message response Id.
         * @param image The image data as bytes.
         */
        void onImageDataArrived(DataManSystem sender, int responseId, byte[] image);
    }

    /**
     * Defines an interface to receive incoming images.
     */
    public interface OnImageArrivedListener {
        /**
         * Event handler method, fired when incoming image arrives from the device.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param responseId The message response Id.
         * @param image The hydrated image Bitmap.
         */
        void onImageArrived(DataManSystem sender, int responseId, Bitmap image);
    }

    /**
     * Defines an interface to receive incoming XML Statistics.
     */
    public interface OnXmlStatisticsArrivedListener {
        /**
         * Event handler method, fired when incoming XML Statistics has arrived from the device.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param xml The xml data as string.
         */
        void onXmlStatisticsArrived(DataManSystem sender, String xml);
    }

    /**
     * Defines an interface to receive incoming XML Results.
     */
    public interface OnXmlResultArrivedListener {
        /**
         * Event handler method, fired when incoming XML Results has arrived from the device.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param responseId The message response Id.
         * @param xml The xml data as string.
         */
        void onXmlResultArrived(DataManSystem sender, int responseId, String xml);
    }

    /**
     * Defines an interface to receive Read String message.
     */
    public interface OnReadStringArrivedListener {
        /**
         * Event handler method, fired when incoming Read String data has arrived from the device.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param responseId The message response Id
         * @param readString The read data as string.
         */
        void onReadStringArrived(DataManSystem sender, int responseId, String readString);
    }

    /**
     * Defines an interface to receive read bytes when a command is in progress.
     */
    public interface OnOffProtocolByteReceivedListener {
        /**
         * Event handler method, fired when a valid read data has arrived from the device.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param offProtocolByte Read byte which is not part of the DMCC protocol.
         */
        void onOffProtocolByteReceived(DataManSystem sender, byte offProtocolByte);
    }

    /**
     * Defines an interface to receive updates on binary data transfer between the
     * host and the device.
     */
    public interface OnBinaryDataTransferProgressListener {
        /**
         * Event handler method, fired at regular intervals during binary data transfers.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param direction Transfer direction (read / write) to report.
         * @param length The total length of the binary data transfer.
         * @param progress Number of bytes transferred so far.
         */
        void onBinaryDataTransferProgress(DataManSystem sender, TransferDirection direction, int length, int progress);
    }

    /**
     * Defines an interface to receive connection closed events.
     */
    public interface OnDisconnectedListener {
        /**
         * Event handler method, fired when a connection to the device has closed.
         *
         * @param sender The DataManSystem instance the event originated from.
         */
        void onDisconnected(DataManSystem sender);
    }

    /**
     * Defines an interface to receive connection error events.
     */
    public interface OnConnectionErrorListener {
        /**
         * Event handler method, fired when a connection to the device has an error.
         *
         * @param sender The DataManSystem instance the event originated from.
         * @param error Exception thrown from the connection
         */
        void onConnectionError(DataManSystem sender, Exception error);
    }

    /**
     * Defines an interface to receive connection ready events. This event will be raised in case
     * connection with the device is established and is ready to use.
     */
    public interface OnConnectedListener {
        /**
         * Event handler method, fired when a connection to the device has been established
         * and can be used to send commands.
         *
         * @param sender The DataManSystem instance the event originated from.
         */
        void onConnected(DataManSystem sender);
    }
}
