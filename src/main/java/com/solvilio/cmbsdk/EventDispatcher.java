/*
 * Delivers connection and data events to optional listeners on the thread behind a given Handler.
 * Each event kind has one listener field, which its setter replaces, and one notify method that
 * callers may invoke from any thread. A notify method returns at once when its listener is unset.
 * Otherwise it posts a Runnable that reads the field again when it runs and calls the listener
 * only if one is still set. Runnables posted to one Handler run one at a time in the order posted,
 * so listeners see events in the order they were reported.
 */
package com.solvilio.cmbsdk;

import android.os.Handler;

import com.solvilio.cmbsdk.enums.TransferDirection;

import app.decoding.ResponseDecoder;

/**
 * Holds at most one listener per event kind. Setting a new listener replaces the old one, and
 * passing null turns that event off for every post that has not yet run.
 */
class EventDispatcher {
    /**
     * Every listener call runs on this handler's thread, never on the thread that called a notify
     * method.
     */
    private final Handler handler;
    private DataManSystem.OnConnectedListener connectedListener;
    private DataManSystem.OnConnectionErrorListener connectionErrorListener;
    private DataManSystem.OnDisconnectedListener disconnectedListener;
    private DataManSystem.OnBinaryDataTransferProgressListener binaryDataTransferProgressListener;
    private DataManSystem.OnOffProtocolByteReceivedListener offProtocolByteReceivedListener;
    private DataManSystem.OnReadStringArrivedListener readStringArrivedListener;
    private DataManSystem.OnXmlResultArrivedListener xmlResultArrivedListener;
    private DataManSystem.OnXmlStatisticsArrivedListener xmlStatisticsArrivedListener;
    private DataManSystem.OnImageArrivedListener imageArrivedListener;
    private DataManSystem.OnImageDataArrivedListener imageDataArrivedListener;
    private DataManSystem.OnImageGraphicsArrivedListener imageGraphicsArrivedListener;
    private DataManSystem.OnTrainingResultArrivedListener trainingResultArrivedListener;
    private DataManSystem.OnCodeQualityDataArrivedListener codeQualityDataArrivedListener;
    private DataManSystem.OnStatusEventArrivedListener statusEventArrivedListener;
    private DataManSystem.OnSystemWentOnlineListener systemWentOnlineListener;
    private DataManSystem.OnSystemWentOfflineListener systemWentOfflineListener;
    private DataManSystem.OnHeartbeatResponseMissedListener heartbeatResponseMissedListener;

    /**
     * The handler is used as given; if it is null, the first notify that finds its listener set
     * throws NullPointerException.
     */
    EventDispatcher(Handler handler) {
        this.handler = handler;
    }

    /**
     * Setters only store the reference and replay nothing. Events reported while a field was null
     * were never posted, so a listener set later does not see them.
     */
    void setConnectedListener(DataManSystem.OnConnectedListener connectedListener) {
        this.connectedListener = connectedListener;
    }

    void setConnectionErrorListener(DataManSystem.OnConnectionErrorListener connectionErrorListener) {
        this.connectionErrorListener = connectionErrorListener;
    }

    void setDisconnectedListener(DataManSystem.OnDisconnectedListener disconnectedListener) {
        this.disconnectedListener = disconnectedListener;
    }

    void setBinaryDataTransferProgressListener(DataManSystem.OnBinaryDataTransferProgressListener binaryDataTransferProgressListener) {
        this.binaryDataTransferProgressListener = binaryDataTransferProgressListener;
    }

    void setOffProtocolByteReceivedListener(DataManSystem.OnOffProtocolByteReceivedListener offProtocolByteReceivedListener) {
        this.offProtocolByteReceivedListener = offProtocolByteReceivedListener;
    }

    void setReadStringArrivedListener(DataManSystem.OnReadStringArrivedListener readStringArrivedListener) {
        this.readStringArrivedListener = readStringArrivedListener;
    }

    void setXmlResultArrivedListener(DataManSystem.OnXmlResultArrivedListener xmlResultArrivedListener) {
        this.xmlResultArrivedListener = xmlResultArrivedListener;
    }

    void setXmlStatisticsArrivedListener(DataManSystem.OnXmlStatisticsArrivedListener xmlStatisticsArrivedListener) {
        this.xmlStatisticsArrivedListener = xmlStatisticsArrivedListener;
    }

    void setImageArrivedListener(DataManSystem.OnImageArrivedListener imageArrivedListener) {
        this.imageArrivedListener = imageArrivedListener;
    }

    void setImageDataArrivedListener(DataManSystem.OnImageDataArrivedListener imageDataArrivedListener) {
        this.imageDataArrivedListener = imageDataArrivedListener;
    }

    void setImageGraphicsArrivedListener(DataManSystem.OnImageGraphicsArrivedListener imageGraphicsArrivedListener) {
        this.imageGraphicsArrivedListener = imageGraphicsArrivedListener;
    }

    void setTrainingResultArrivedListener(DataManSystem.OnTrainingResultArrivedListener trainingResultArrivedListener) {
        this.trainingResultArrivedListener = trainingResultArrivedListener;
    }

    void setCodeQualityDataArrivedListener(DataManSystem.OnCodeQualityDataArrivedListener codeQualityDataArrivedListener) {
        this.codeQualityDataArrivedListener = codeQualityDataArrivedListener;
    }

    void setStatusEventArrivedListener(DataManSystem.OnStatusEventArrivedListener statusEventArrivedListener) {
        this.statusEventArrivedListener = statusEventArrivedListener;
    }

    void setSystemWentOnlineListener(DataManSystem.OnSystemWentOnlineListener systemWentOnlineListener) {
        this.systemWentOnlineListener = systemWentOnlineListener;
    }

    void setSystemWentOfflineListener(DataManSystem.OnSystemWentOfflineListener systemWentOfflineListener) {
        this.systemWentOfflineListener = systemWentOfflineListener;
    }

    void setHeartbeatResponseMissedListener(DataManSystem.OnHeartbeatResponseMissedListener heartbeatResponseMissedListener) {
        this.heartbeatResponseMissedListener = heartbeatResponseMissedListener;
    }

    /**
     * Skips the post when no listener is set, so an event reported while unset is dropped rather
     * than queued.
     */
    void notifyConnected(final DataManSystem system) {
        if (connectedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The field is read again on the handler thread because a setter may have cleared
                // it after the post. Copying it to a local keeps the null check and the call on
                // the same reference.
                DataManSystem.OnConnectedListener l = connectedListener;
                if (l != null) {
                    l.onConnected(system);
                }
            }
        });
    }

    /**
     * The exception goes to the listener unchanged, together with the system that reported it.
     */
    void notifyConnectionError(final DataManSystem system, final Exception exception) {
        if (connectionErrorListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnConnectionErrorListener l = connectionErrorListener;
                if (l != null) {
                    l.onConnectionError(system, exception);
                }
            }
        });
    }

    /**
     * Posted like every other notification, so it runs after anything this dispatcher posted
     * earlier to the same handler.
     */
    void notifyDisconnected(final DataManSystem system) {
        if (disconnectedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnDisconnectedListener l = disconnectedListener;
                if (l != null) {
                    l.onDisconnected(system);
                }
            }
        });
    }

    /**
     * direction, length and progress are captured as final copies at call time. Each queued update
     * therefore keeps its own values, even when several pile up before the handler runs.
     */
    void notifyBinaryDataTransferProgress(final DataManSystem system, final TransferDirection direction, final int length, final int progress) {
        if (binaryDataTransferProgressListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnBinaryDataTransferProgressListener l = binaryDataTransferProgressListener;
                if (l != null) {
                    l.onBinaryDataTransferProgress(system, direction, length, progress);
                }
            }
        });
    }

    /**
     * Each byte gets its own post, so a run of off-protocol bytes becomes that many queued
     * runnables, delivered in arrival order.
     */
    void notifyOffProtocolByteReceived(final DataManSystem system, final byte value) {
        if (offProtocolByteReceivedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnOffProtocolByteReceivedListener l = offProtocolByteReceivedListener;
                if (l != null) {
                    l.onOffProtocolByteReceived(system, value);
                }
            }
        });
    }

    /**
     * id and readString reach the listener exactly as passed in; nothing is parsed or checked
     * here.
     */
    void notifyReadStringArrived(final DataManSystem system, final int id, final String readString) {
        if (readStringArrivedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnReadStringArrivedListener l = readStringArrivedListener;
                if (l != null) {
                    l.onReadStringArrived(system, id, readString);
                }
            }
        });
    }

    /**
     * The XML text is handed on as received, with its id, and is not parsed here.
     */
    void notifyXmlResultArrived(final DataManSystem system, final int id, final String xml) {
        if (xmlResultArrivedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnXmlResultArrivedListener l = xmlResultArrivedListener;
                if (l != null) {
                    l.onXmlResultArrived(system, id, xml);
                }
            }
        });
    }

    /**
     * Unlike read strings and results, statistics are delivered without an id.
     */
    void notifyXmlStatisticsArrived(final DataManSystem system, final String xml) {
        if (xmlStatisticsArrivedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnXmlStatisticsArrivedListener l = xmlStatisticsArrivedListener;
                if (l != null) {
                    l.onXmlStatisticsArrived(system, xml);
                }
            }
        });
    }

    /**
     * Two listeners share this one event, and the post happens if either of them is set.
     */
    void notifyImageArrived(final DataManSystem system, final int id, final DmccResponse response) {
        if (imageArrivedListener == null && imageDataArrivedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both fields are read when the runnable runs, so each listener is called only if
                // it is still set at that point.
                DataManSystem.OnImageDataArrivedListener dataListener = imageDataArrivedListener;
                DataManSystem.OnImageArrivedListener bitmapListener = imageArrivedListener;
                if (dataListener != null) {
                    // The data listener is called first and receives the response's raw binary
                    // data.
                    dataListener.onImageDataArrived(system, id, response.getBinaryData());
                }
                if (bitmapListener != null) {
                    // Decoding to a bitmap happens only when a bitmap listener is set, and it runs
                    // on the handler thread, so the decoding cost falls there and not on the
                    // caller.
                    bitmapListener.onImageArrived(system, id, ResponseDecoder.decodeBitmap(response));
                }
            }
        });
    }

    /**
     * Carries an id, as image notifications do, along with the overlay XML text, which is passed
     * on unparsed.
     */
    void notifyImageGraphicsArrived(final DataManSystem system, final int id, final String overlayXml) {
        if (imageGraphicsArrivedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnImageGraphicsArrivedListener l = imageGraphicsArrivedListener;
                if (l != null) {
                    l.onImageGraphicsArrived(system, id, overlayXml);
                }
            }
        });
    }

    /**
     * The training result string is passed through unchanged.
     */
    void notifyTrainingResultArrived(final DataManSystem system, final String trainingResult) {
        if (trainingResultArrivedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnTrainingResultArrivedListener l = trainingResultArrivedListener;
                if (l != null) {
                    l.onTrainingResultArrived(system, trainingResult);
                }
            }
        });
    }

    /**
     * The quality result string is passed through unchanged.
     */
    void notifyCodeQualityDataArrived(final DataManSystem system, final String qualityResult) {
        if (codeQualityDataArrivedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnCodeQualityDataArrivedListener l = codeQualityDataArrivedListener;
                if (l != null) {
                    l.onCodeQualityDataArrived(system, qualityResult);
                }
            }
        });
    }

    /**
     * The status event text reaches the listener as given.
     */
    void notifyStatusEventArrived(final DataManSystem system, final String statusEvent) {
        if (statusEventArrivedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnStatusEventArrivedListener l = statusEventArrivedListener;
                if (l != null) {
                    l.onStatusEventArrived(system, statusEvent);
                }
            }
        });
    }

    /**
     * Carries only the system, with no payload.
     */
    void notifySystemWentOnline(final DataManSystem system) {
        if (systemWentOnlineListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnSystemWentOnlineListener l = systemWentOnlineListener;
                if (l != null) {
                    l.onSystemWentOnline(system);
                }
            }
        });
    }

    /**
     * Carries only the system; it is queued behind any events posted before it.
     */
    void notifySystemWentOffline(final DataManSystem system) {
        if (systemWentOfflineListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnSystemWentOfflineListener l = systemWentOfflineListener;
                if (l != null) {
                    l.onSystemWentOffline(system);
                }
            }
        });
    }

    /**
     * Carries only the system; a listener set after the miss was reported is not told about it.
     */
    void notifyHeartbeatResponseMissed(final DataManSystem system) {
        if (heartbeatResponseMissedListener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataManSystem.OnHeartbeatResponseMissedListener l = heartbeatResponseMissedListener;
                if (l != null) {
                    l.onHeartbeatResponseMissed(system);
                }
            }
        });
    }
}
