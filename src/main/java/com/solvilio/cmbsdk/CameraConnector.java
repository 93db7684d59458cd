/*
 * Serves a scanner command protocol over the phone camera. Command frames written through writeRaw
 * are parsed by handleCommand, which hands GET and SET items to CommandProcessor and handles
 * TRIGGER, BEEP, IMAGE.LOAD, LIVEIMG.SEND and the CONFIG items itself. Every reply and result is
 * appended to outputBuffer, and readRaw copies bytes out of it, sleeping on outputLock until a
 * writer notifies it or its timeout passes. beginConnect must run first: it checks camera
 * permission, creates the PreviewController, registers the license and reads the PreviewOption
 * flags. startPreview shows the camera in its own full-screen dialog or in a host container, a
 * timeout posted on handler ends the trigger, and stopScanning or completeScan end the scan.
 * Decoded frames reach handleResults or handleResultsBatch, which filter codes by count, group and
 * duplicates, beep and vibrate, and send read strings, XML, statistics, images and SVG overlays as
 * resultOutputs selects.
 */
package com.solvilio.cmbsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.camera.CameraPreview;
import app.camera.CameraPreviewFactory;
import app.decoding.MainThreadRunner;
import com.solvilio.cmbsdk.enums.CameraPreviewResolution;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.lormebex.BarcodeScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Besides the transport methods it overrides from AbstractSystemConnector (login, beginConnect,
 * writeRaw, readRaw, closeTransport), it registers itself as the application's activity lifecycle
 * callback in beginConnect. That is how onActivityPaused can release the camera when the host
 * activity pauses.
 */
class CameraConnector extends AbstractSystemConnector {
    /**
     * Set at the end of startPreview and cleared by stopScanning and closeTransport. While it is
     * true, a further startPreview only re-arms the trigger instead of building the view again.
     */
    boolean started = false;
    /**
     * True while a trigger is active. completeScan returns at once when both this and started are
     * false, which keeps a second stop from reporting a second bad read.
     */
    boolean previewing = false;
    /**
     * Draws decoded code outlines through showLocations in handleResults. Its line styling is
     * static and is set in the constructor.
     */
    MWOverlay overlay;
    /**
     * Host view for the preview. When null, startPreview creates its own RelativeLayout inside a
     * full-screen Dialog, and the dialog's dismiss listener sets it back to null.
     */
    ViewGroup previewContainer = null;
    /**
     * Inflated once by updateTriggerButton and reused. The button's selected state mirrors the
     * trigger state that setTriggerState sets.
     */
    RelativeLayout triggerLayout;
    ImageButton triggerButton;
    /**
     * Created once in beginConnect and set to null by closeTransport on the main thread. Most
     * methods check it for null because scanning callbacks can arrive after it is gone.
     */
    PreviewController previewController = null;
    CommandProcessor commandProcessor = null;
    Context context;

    /**
     * Byte count announced by IMAGE.LOAD, with -1 meaning no load is pending. writeRaw compares
     * the next non-command write against it and then resets it to -1.
     */
    private int imageSize = -1;
    /**
     * Request id of the pending IMAGE.LOAD. The reply to the payload is sent with this id, because
     * the payload write itself carries no id.
     */
    private int imageRequestId = -1;
    /**
     * Result of parsing the IMAGE.LOAD argument. It is reported when the payload arrives, so a bad
     * size is refused only after the bytes have been sent.
     */
    private DmccResponseStatus lastStatus = DmccResponseStatus.NO_ERROR;
    private String licenseKey = null;
    private String customData = null;

    /**
     * Holds the reply bytes waiting for readRaw. Reads and resets lock on this object itself.
     * outputLock only carries wake-up notifications for a reader that is waiting.
     */
    private ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
    private final Object outputLock = new Object();
    private final Object imageLock = new Object();

    /**
     * Index of the next unread byte in outputBuffer. closeTransport sets it to -1, which makes
     * readRaw return -1 until beginConnect sets it back to 0.
     */
    private int readOffset;
    /**
     * Id placed in result headers. It grows by one for each bad read, by the number of codes for
     * each good read, and by one more when a reported set holds several codes.
     */
    private int sequenceNumber = 0;
    /**
     * Counters written by buildStatistics. missedTriggers grows each time setTriggerState turns
     * the trigger off.
     */
    private int badReads = 0;
    private int goodReads = 0;
    private int missedTriggers = 0;

    CameraPreview cameraSession;

    /**
     * Compared with CameraMode constants. FRONT_CAMERA picks the front camera in the constructor,
     * and PASSIVE_AIMER turns vibration off and makes isContinuous true.
     */
    int cameraType = 0;

    /**
     * True while no host container is set. startPreview then builds its own dialog.
     * setPreviewContainer recomputes it from the group it is given.
     */
    boolean activityMode;
    private Dialog dialog;

    public enum State {
        STOPPED,
        PREVIEW,
        DECODING
    }

    /**
     * handleResults sets scanState back to PREVIEW after a frame that does not end the scan.
     * displayState is set by startPreview and stopScanning.
     */
    State scanState = State.STOPPED;
    State displayState = State.STOPPED;

    /**
     * readSettings overwrites these from the constructor flags when beginConnect runs, so values
     * assigned before connecting are replaced.
     */
    boolean keepPreview = true;
    boolean keepPreviewOnStop = true;
    boolean beepEnabled = true;
    boolean vibrateEnabled = true;
    boolean keyListenerEnabled = true;
    /**
     * When true, startPreview starts idle and waits for the soft trigger button instead of
     * scanning at once. The timeout then releases the trigger rather than ending the scan.
     */
    boolean triggerButtonVisible = true;
    boolean useFhd = false;
    boolean closeButtonEnabled = false;
    /**
     * When true, the flash follows the trigger state in setTriggerState, and isContinuous reports
     * true so startPreview turns the flash on.
     */
    boolean dialogTrigger = false;
    /**
     * Comes from KEEP_PREVIEW_IN_PAUSED_STATE. A timeout or a complete set only releases the
     * trigger and leaves the preview open.
     */
    boolean continuousMode = false;
    boolean useQhd = false;
    boolean zoomButtonEnabled = true;
    boolean flashButtonEnabled = true;
    /**
     * previewMode 1 keeps the preview root hidden unless keepPreview (ALWAYS_SHOW) is set. With
     * fullScreen false the stored crop is re-applied after each layout change. No command or
     * option sets either, so these defaults are the ones in force.
     */
    int previewMode = 0;
    boolean fullScreen = false;
    /**
     * Live torch state while previewing, and the LIGHT.INTERNAL-ENABLE preference stored while
     * not previewing.
     */
    boolean torchOn = false;
    boolean torchEnabled = false;

    /**
     * The trigger timeout. stopRunnable is posted this many milliseconds after a trigger starts. A
     * value of 0 or less posts nothing, so the scan runs until it is stopped.
     */
    int timeoutMs = 60000;
    /**
     * Milliseconds, as set by FOCUS.FOCUSTIME and DECODER.REREAD-TIME.
     */
    int focusTime = 3000;
    int rereadTime = 0;
    int resultLimit = 2;
    int decodeMode = CommandBase.DEFAULT_DECODE_MODE;
    /**
     * Decoder level 1..5 (DECODER.EFFORT), restored after a still image. levelMode 0 or 1 makes a
     * still image retry every level; nothing sets levelMode, so a still image always does.
     */
    int decoderEffort = 2;
    int levelMode = 0;
    /**
     * PreviewOption bits passed to the constructor. readSettings tests them with hasFlag, and 0
     * selects the fixed defaults there.
     */
    private int flags = 0;

    /**
     * Controls how writeResult frames results. 0 sends the bare text or payload, 2 adds an
     * extended header that also carries a length, and any other value adds a plain '||' header.
     */
    int outputFormat = 0;
    /**
     * When above 0, result headers carry '::' followed by the sequence number. Otherwise the plain
     * header has no id, and the extended header keeps a bare '::'.
     */
    int useRequestIds = 1;
    int writeMode = 1;
    /**
     * Output switches by index: 0 and 7 select the read string, 1 the XML result, 2 statistics, 3
     * the image and 4 the SVG graphics. Only index 0 starts on, and the other indices are not read
     * here.
     */
    boolean[] resultOutputs = new boolean[]{true, false, false, false, false, false, false, false, false, false, false};

    /**
     * -1 means the camera has not been asked yet. updateZoomLimits fills it in and clamps zoomLow
     * and zoomHigh to it.
     */
    int maxZoom = -1;
    int zoomMode = 0;
    int zoomLow = 150;
    int zoomHigh = 300;

    /**
     * Used by handleResults for each read. beepCount tones are played, and beepType 0, 1 or 2
     * picks the tone. Any other type plays nothing.
     */
    int beepCount = 1;
    int beepType = 1;
    boolean vibrateOnRead = true;
    int pendingFrames;
    boolean flipHorizontal = false;
    /**
     * When true, rotateBitmap turns every image 180 degrees less, to match a sensor that is
     * mounted upside down.
     */
    boolean rotated180 = false;
    /**
     * Preview size in screen orientation, set by updateResolution. buildSvgOverlay scales by its
     * longer side.
     */
    Point previewPoint = null;
    /**
     * Crop rectangle in pixels, ordered [left, right, top, bottom], taken from
     * previewController.getViewRect(). cropBitmap and buildSvgOverlay both read it in that order.
     */
    int[] cropRect = null;
    boolean dupCheckEnabled = false;
    boolean trackResults = true;

    Rect pixelCrop = new Rect();
    /**
     * With left and top as the corner and right and bottom as the size (see buildSvgOverlay), this
     * default covers 2% to 98% on each axis.
     */
    Rect percentCrop = new Rect(2, 2, 96, 96);
    /**
     * The target-decoding region, in percent of the view: its centre and size. buildSvgOverlay
     * draws guides for it only when targetDecoding and drawRoiGuides are both set.
     */
    boolean targetDecoding = false;
    int roiCenterX = 50, roiCenterY = 50;
    int roiWidth = 10, roiHeight = 10;
    boolean drawRoiGuides = false;
    boolean useRoiCustom = true;
    /**
     * DECODER.ROI-PERCENT takes percentages; alignRoi asks pixel edges to be multiples of 8 and 4.
     */
    boolean roiInPercent = true;
    boolean alignRoi = false;

    /**
     * Mode 5 keeps scanning after a complete set and restarts the timeout, and it never vibrates.
     * Other modes stop 10 ms after a complete set.
     */
    int scanMode = 2;
    int idleTimeoutMs = 1000;
    /**
     * The number of codes that make a complete set. handleResults reports the set once
     * decodedCount reaches it, and both result handlers trim any extra results.
     */
    int numberOfCodes = 1;
    boolean batchMode = false;
    /**
     * 0 turns duplicate checks off. Otherwise, a code with the same text in the same group within
     * this many positions of an earlier one is dropped.
     */
    int duplicateWindow = 0;
    // Per-group maxima, numbered by the MULTICODE.MAX-NUMBER-OF-CODES selector: 1 Data Matrix,
    // 2 QR/MaxiCode/Aztec, 3 1D/stacked/postal, 5 DotCode.
    int maxCodes1 = 1, maxCodes2 = 1, maxCodes3 = 1, maxCodes5 = 1;

    /**
     * imageFormat 0 is BMP, 1 is JPEG at imageQuality and 2 is PNG, as encodeBitmap reads them.
     * imageScale halves each side that many times.
     */
    int imageFormat = 1;
    int imageQuality = 50;
    int imageScale = 1;

    /**
     * Created on first use by BEEP or a read, then reused for later tones.
     */
    private ToneGenerator toneGenerator = null;
    /**
     * The no-argument Handler binds to the looper of the constructing thread. The constructor must
     * therefore run on a looper thread, and stopRunnable runs on that thread.
     */
    final Handler handler = new Handler();

    /**
     * attachKeyListener returns early while this is true, and removeKeyListener returns early
     * while it is false.
     */
    boolean keyListenerAttached = false;

    CameraConnector(Context context, int cameraType, int flags) {

        super();
        this.context = context;
        this.overlay = new MWOverlay(this.context);
        // Also static: the camera choice affects every CameraPreview created afterwards, this
        // one's Camera1/Camera2 choice included, so it is set first.
        CameraPreview.useFrontCamera = (cameraType == CameraMode.FRONT_CAMERA);
        this.cameraSession = CameraPreviewFactory.createPreview(this.context);
        // The overlay settings are static on MWOverlay, so they affect every overlay in the
        // process. Legacy mode gets thin white lines. Other modes get a yellow 3 px viewport, with
        // the viewport and the blinking line hidden.
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
            MWOverlay.viewportLineColor = Color.WHITE;
            MWOverlay.blinkingLineWidth = 1.0f;
            MWOverlay.viewportLineWidth = 1.0f;
            MWOverlay.viewportLineAlpha = 1.0f;
        } else {
            MWOverlay.viewportLineColor = Color.rgb(0xFD, 0xEC, 0x50);
            MWOverlay.isViewportVisible = false;
            MWOverlay.isBlinkingLineVisible = false;
            MWOverlay.viewportLineWidth = 3.0f;
            MWOverlay.blinkingLineAlpha = 0.0f;
        }

        this.flags = flags;
        this.cameraType = cameraType;
        commandProcessor = new CommandProcessor(this);
        // No container is set yet, so a scan uses the dialog until setPreviewContainer supplies
        // one.
        activityMode = true;
    }

    /**
     * Uses a key given to setLicense, or else the MX_MOBILE_LICENSE manifest meta-data. With a
     * key, the SDK version is stored under 'cmbVer' in the default shared preferences, and the key
     * is registered, together with customData when that is set. The outcome is only logged, so a
     * failed registration does not stop beginConnect.
     */
    private void registerLicense() {
        String version;
        boolean useKey = false;

        if (licenseKey == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // getMetaData is null when the application declares no meta-data at all.
                if (ai.metaData != null && ai.metaData.containsKey("MX_MOBILE_LICENSE")) {
                    licenseKey = ai.metaData.getString("MX_MOBILE_LICENSE");
                    useKey = true;
                }
            } catch (Exception e) {
                Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
                e.printStackTrace();
            }
        } else {
            useKey = true;
        }
        if (useKey) {
            version = DataManSystem.getVersion();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString("cmbVer", version);
            edit.apply();
            int result;
            if (customData == null) {
                result = BarcodeScanner.MWBregisterSDK(licenseKey, context.getApplicationContext());
            } else {
                result = BarcodeScanner.MWBregisterSDKCustom(licenseKey, customData, context.getApplicationContext());
            }
            String resultStr = registrationMessage(result);
            Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + resultStr);
        } else {
            Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
        }
    }

    /**
     * Turns MWBregisterSDK return codes into log text. Code -100 reports OK with a warning about
     * custom data length, and any code not listed gives 'Unknown Error'.
     */
    private String registrationMessage(int code) {
        switch (code) {
            case 0:
                return "OK";
            case -1:
                return "Invalid Key";
            case -2:
                return "Invalid Checksum";
            case -3:
                return "Invalid Application";
            case -4:
                return "Invalid SDK Version";
            case -5:
                return "Invalid Key Version";
            case -6:
                return "Invalid Platform";
            case -7:
                return "Key Expired";
            case -100:
                return "OK, Warning: Custom data max size exceeded (MAX: 50 characters).";
        }
        return "Unknown Error";
    }

    /**
     * With any flag set, each option follows its own bit. With no flags, fixed defaults apply.
     * Example: flags holding only HARDWARE_TRIGGER give keyListenerEnabled true (if the context is
     * an Activity), triggerButtonVisible false and keepPreview false. beepEnabled and
     * vibrateEnabled keep their earlier values in the flags branch.
     */
    private void readSettings() {
        if (flags != 0) {
            zoomButtonEnabled = !hasFlag(PreviewOption.NO_ZOOM_BUTTON);
            flashButtonEnabled = !hasFlag(PreviewOption.NO_ILLUMINATION_BUTTON);
            // The key listener is turned on only when the context is an Activity.
            keyListenerEnabled = hasFlag(PreviewOption.HARDWARE_TRIGGER) && context instanceof Activity;
            triggerButtonVisible = hasFlag(PreviewOption.PAUSED);
            // A single bit sets both fields when flags are given. With no flags they differ:
            // keepPreview true and keepPreviewOnStop false.
            keepPreview = keepPreviewOnStop = hasFlag(PreviewOption.ALWAYS_SHOW);
            useFhd = hasFlag(PreviewOption.HIGH_RESOLUTION);
            closeButtonEnabled = hasFlag(PreviewOption.SHOW_CLOSE_BUTTON);
            continuousMode = hasFlag(PreviewOption.KEEP_PREVIEW_IN_PAUSED_STATE);
            useQhd = hasFlag(PreviewOption.QHD_RESOLUTION);
        } else {   //set some default values to be used when no flags are set
            keepPreview = true;
            keepPreviewOnStop = false;
            beepEnabled = true;
            vibrateEnabled = true;
            keyListenerEnabled = false;
            triggerButtonVisible = false;
            dialogTrigger = false;
            useFhd = false;
            closeButtonEnabled = false;
            continuousMode = false;
            useQhd = false;
        }
        // The passive aimer never vibrates, whichever branch ran above.
        if (cameraType == CameraMode.PASSIVE_AIMER) {
            vibrateEnabled = false;
        }
    }

    /**
     * True only when every bit of check is set. With flags 0b0110, a check of 0b0100 is true and a
     * check of 0b1100 is false.
     */
    private boolean hasFlag(int check) {
        return (flags & check) == check;
    }

    /**
     * Inflates the trigger layout once. A click toggles the trigger from the button's selected
     * state, which setTriggerState keeps in step. On every call the layout is handed to the
     * controller as its overlay, so a controller created later still gets it.
     */
    private void updateTriggerButton(boolean show) {
        if (triggerLayout == null) {
            triggerLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.btn_soft_trigger, null);
            triggerButton = (ImageButton) triggerLayout.findViewById(R.id.btnTrigger);
            triggerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTriggerState(!triggerButton.isSelected());
                }
            });
        }
        triggerButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (previewController != null) {
            previewController.setOverlay(triggerLayout);
        }
    }

    /**
     * When forceStart is true or the trigger button is visible, the scan starts idle and waits for
     * a trigger. Otherwise scanning starts at once and the timeout is armed. There are three
     * paths: already started only re-arms the trigger, activityMode builds a full-screen dialog
     * with a fresh container, and a host container starts the controller in place. started is set
     * after all three.
     */
    void startPreview(boolean forceStart) {
        if ((triggerButtonVisible || forceStart)) {
            displayState = State.STOPPED;
        } else {
            displayState = State.PREVIEW;
            previewing = true;
            // Each postDelayed adds another callback. setTriggerState and stopScanning remove
            // every pending stopRunnable before arming a new one.
            if (timeoutMs > 0) {
                handler.postDelayed(stopRunnable, timeoutMs);
            }
        }

        if (started) {
            // A second start while running does not rebuild the view. It turns the trigger on,
            // which restarts the timeout and the progress bar.
            setTriggerState(true);
        } else if (activityMode) {
            // A fresh container for each dialog. It fills the window, so the preview covers the
            // whole screen.
            previewContainer = new RelativeLayout(context);
            previewContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copies the window's current attributes and widens them to match the parent. They are
            // applied just before show.
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.addContentView(previewContainer, previewContainer.getLayoutParams());
            // Dismissing the dialog, whether the code or the user does it, ends the scan through
            // completeScan and drops the container and dialog, so the next startPreview builds new
            // ones.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (contentView != null) {
                        previewContainer.setOnKeyListener(null);
                        previewContainer.setFocusableInTouchMode(false);
                    }
                    completeScan();
                    previewContainer = null;
                    CameraConnector.this.dialog = null;
                }
            });
            dialog.setOnShowListener(new DialogShowListener(this));
            dialog.getWindow().setAttributes(lp);
            dialog.show();
        } else {
            if (triggerButton != null)
                triggerButton.setVisibility(triggerButtonVisible ? View.VISIBLE : View.GONE);
            // getDisplay is null while the container is not attached to a window. updateResolution
            // then treats the display as landscape.
            Display display = previewContainer.getDisplay();
            updateResolution(display);

            if (previewController != null) {
                previewController.start();
            }
            if (!triggerButtonVisible) {
                if (previewController != null) {
                    // The progress bar counts down the timeout, but only when scanning starts at
                    // once.
                    previewController.showProgress(timeoutMs);
                }
            }
            // Flash and crop are set only when the camera is already open. Otherwise cropRect
            // keeps its earlier value.
            if (cameraSession.opened) {
                if (!triggerButtonVisible) {
                    // The flash is turned on with the preview only for a passive aimer or
                    // dialogTrigger, as isContinuous decides.
                    applyFlash(isContinuous());
                }
                if (previewController != null) {
                    // cropRect must hold the view rectangle before images are cropped or SVG
                    // overlays are built, because both read it without a null check.
                    cropRect = previewController.getViewRect();
                }
            }
            if ((previewController != null) && (previewController.closeButton != null)) {
                previewController.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        completeScan();
                    }
                });
            }
        }
        started = true;
    }

    /**
     * Runs when the trigger timeout expires. With a soft trigger or continuous mode, only the
     * trigger is released and the preview stays open. Otherwise the whole scan ends, and
     * completeScan reports what was gathered or a bad read.
     */
    final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if (triggerButtonVisible || continuousMode)
                setTriggerState(false);
            else
                completeScan();
        }
    };

    /**
     * The flash follows the trigger only when dialogTrigger is set. Any pending timeout is removed
     * first and re-armed only when turning on, so at most the new one remains. Each switch to off
     * adds one to missedTriggers, and the controller is told the new state last.
     */
    private void setTriggerState(boolean state) {

        applyFlash(state && dialogTrigger);
        try {
            handler.removeCallbacks(stopRunnable);
        } catch (Exception e) {
        }

        if (state) {
            previewing = true;
            if (timeoutMs > 0) {
                handler.postDelayed(stopRunnable, timeoutMs);
            }
            if (previewController != null) {
                previewController.showProgress(timeoutMs);
            }
        } else {
            previewing = false;
            missedTriggers++;
            if (previewController != null) {
                previewController.showProgress(0);
            }
        }
        if (triggerButton != null) {
            triggerButton.setSelected(state);
            // The button stays visible whichever state is set, so a stopped trigger can be pressed
            // again.
            triggerButton.setVisibility(View.VISIBLE);
        }
        if (previewController != null) {
            previewController.setActive(state);
        }
    }

    /**
     * Rotates by the given degrees, 180 less when rotated180 is set: 90 becomes -90 and 0 becomes
     * -180. A zero-sized source or a failed createBitmap gives a 1x1 bitmap instead of null, so
     * callers always have something to crop and encode.
     */
    private Bitmap rotateBitmap(Bitmap original, float rotation) {
        if (rotated180) {
            rotation -= 180;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        int width = original.getWidth();
        int height = original.getHeight();
        Bitmap rotated = null;
        if ((width > 0) && (height > 0)) {
            try {
                rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            } catch (IllegalArgumentException e) {
                // can be thrown when specifying wrong image size
            }
        }
        if (rotated == null) {
            rotated = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return rotated;
    }

    /**
     * Reads cropRect without a null check. A crop with no width or height gives a 1x1 bitmap. When
     * the crop runs past the right or bottom edge, a transparent bitmap of the crop size is
     * returned instead of a partial crop. For example, left 0 and width 800 on a 720-wide frame
     * gives an empty 800-wide image.
     */
    private Bitmap cropBitmap(Bitmap original) {
        Bitmap cropped = null;
        int[] crop = cropRect;
        int left = crop[0];
        int top = crop[2];
        int width = crop[1] - crop[0];
        int height = crop[3] - crop[2];
        if ((width <= 0) || (height <= 0)) {
            cropped = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            return cropped;
        }
        boolean clipLeft = (left + width) > original.getWidth();
        boolean clipBottom = (top + height) > original.getHeight();
        if (clipLeft || clipBottom) {
            try {
                cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException e) {
                // can be thrown when specifying wrong image size
                cropped = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        } else {
            try {
                // A negative left or top makes this createBitmap call throw
                // IllegalArgumentException, which also ends in the 1x1 bitmap.
                cropped = Bitmap.createBitmap(original, left, top, width, height);
            } catch (IllegalArgumentException e) {
                // can be thrown when specifying wrong image size
                cropped = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }
        return cropped;
    }

    /**
     * Replies to LIVEIMG.SEND later, on the main thread. The current preview frame is rotated to
     * display orientation, cropped to cropRect, scaled by 2 to the power -mode and encoded in
     * format. The parameters are copied to finals because the runnable captures them.
     */
    private void sendLiveImage(final int id, int mode, int format, int quality) {

        final int scale = mode;
        final int compressionFormat = format;
        final int imageQuality = quality;
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Bitmap converted;
                if (previewController != null) {
                    bitmap = previewController.getPreviewBitmap();
                }
                // With no controller or no frame, the reply still carries an image: a 1x1 bitmap,
                // left unscaled.
                if ((bitmap == null) || (previewController == null)) {
                    converted = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    sendImage(id, converted, compressionFormat, imageQuality, 0);
                    return;
                }
                // ROTATION_90 keeps the frame as it is (apart from the 180 correction),
                // ROTATION_180 turns it 270, ROTATION_270 turns it 180 and anything else 90. The
                // crop comes after rotating, so cropRect is in display orientation.
                switch (previewController.previewRotation) {
                    case Surface.ROTATION_90:
                        if (rotated180) {
                            bitmap = rotateBitmap(bitmap, 0);
                        }
                        converted = cropBitmap(bitmap);
                        break;
                    case Surface.ROTATION_180:
                        converted = rotateBitmap(bitmap, 270);
                        converted = cropBitmap(converted);
                        break;
                    case Surface.ROTATION_270:
                        converted = rotateBitmap(bitmap, 180);
                        converted = cropBitmap(converted);
                        break;
                    default:
                        converted = rotateBitmap(bitmap, 90);
                        converted = cropBitmap(converted);
                }
                sendImage(id, converted, compressionFormat, imageQuality, scale);
            }
        });
    }

    /**
     * Writes one reply through writeReply, its header carrying the byte count. Format 0 is BMP
     * through BmpEncoder, 1 is JPEG at imageQuality and 2 is PNG, which is lossless, so 100 is
     * passed and quality is not used. Any other format sends no reply, but handleCommand only lets
     * 0 and 1 through.
     */
    private void sendImage(int id, Bitmap converted, int compressionFormat, int imageQuality, int scale) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A scale of 0 keeps the size, and 1 to 3 halve each side that many times.
        if (scale > 0) {
            converted = this.scaleBitmap(converted, scale);
        }
        switch (compressionFormat) {
            case 0:
                byte[] raw = BmpEncoder.encodeBitmap(converted, true);
                writeReply(id, DmccResponseStatus.NO_ERROR, raw);
                converted.recycle();
                break;
            case 1:
                converted.compress(Bitmap.CompressFormat.JPEG, imageQuality, output);
                writeReply(id, DmccResponseStatus.NO_ERROR, output.toByteArray());
                converted.recycle();
                break;
            case 2:
                converted.compress(Bitmap.CompressFormat.PNG, 100, output);
                writeReply(id, DmccResponseStatus.NO_ERROR, output.toByteArray());
                converted.recycle();
                break;
        }
    }

    /**
     * Builds the image on a worker thread and polls the single slot of its list every 10 ms. With
     * a result, it uses the frame that produced the result, and without one the live preview
     * frame. Batch images skip rotation and cropping. If the slot is still empty after 500 sleeps
     * (5000 ms), a 1x1 image in imageFormat is returned instead.
     */
    private byte[] encodeResultImage(final BarcodeScanner.MWResult result, final boolean batchMode) {

        final ArrayList<byte[]> output = new ArrayList<>();
        // The null entry means 'not ready'. The wait loop below ends when the worker or the
        // timeout replaces it.
        output.add(null);
        Thread transformThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Bitmap converted;
                if (previewController != null) {
                    if (result != null) {
                        bitmap = previewController.getResultBitmap();
                    } else {
                        bitmap = previewController.getPreviewBitmap();
                    }
                }
                if ((bitmap == null) || (previewController == null)) {
                    converted = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    synchronized (imageLock) {
                        // The placeholder is encoded unscaled, because a 1x1 bitmap cannot be
                        // halved.
                        output.set(0, encodeBitmap(converted, imageFormat, imageQuality, 0));
                    }
                    return;
                }
                if (!batchMode) {
                    int rotation;
                    // A result image uses the rotation recorded with that result, and a preview
                    // image uses the current preview rotation.
                    if (result != null) {
                        rotation = previewController.resultRotation;
                    } else {
                        rotation = previewController.previewRotation;
                    }

                    switch (rotation) {
                        case Surface.ROTATION_90:
                            if (rotated180) {
                                bitmap = rotateBitmap(bitmap, 0);
                            }
                            converted = cropBitmap(bitmap);
                            break;
                        case Surface.ROTATION_180:
                            converted = rotateBitmap(bitmap, 270);
                            converted = cropBitmap(converted);
                            break;
                        case Surface.ROTATION_270:
                            converted = rotateBitmap(bitmap, 180);
                            converted = cropBitmap(converted);
                            break;
                        default:
                            converted = rotateBitmap(bitmap, 90);
                            converted = cropBitmap(converted);
                    }
                } else {
                    // Batch images keep the camera frame's orientation and size, matching the
                    // unrotated coordinates that buildSvgOverlay uses in batch mode.
                    converted = bitmap;
                }

                synchronized (imageLock) {
                    // imageScale applies only to real frames, and imageFormat and imageQuality are
                    // read when the worker runs.
                    output.set(0, encodeBitmap(converted, imageFormat, imageQuality, imageScale));
                }
            }
        });


        transformThread.start();
        int count = 0;
        int maxCount = 5000;
        while (output.get(0) == null) {
            try {
                Thread.sleep(10);
                // count rises by 10 for each completed sleep and reaches exactly 5000 after 500
                // sleeps. An interrupted sleep does not count toward the limit.
                count += 10;
                if (count == maxCount) {
                    Bitmap converted = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    output.set(0, encodeBitmap(converted, imageFormat, imageQuality, 0));
                    break;
                }
            } catch (InterruptedException ignored) {
            }
        }
        return output.get(0);
    }

    /**
     * Divides each side by 2 to the power factor and truncates: factor 1 turns 1280x720 into
     * 640x360, and factor 3 gives 160x90. The false argument turns off bilinear filtering.
     */
    private Bitmap scaleBitmap(Bitmap image, int factor) {

        double ratio = Math.pow(2, -factor);
        return Bitmap.createScaledBitmap(image, (int) (image.getWidth() * ratio), (int) (image.getHeight() * ratio), false);
    }

    /**
     * Returns the encoded bytes, or null for a format other than 0 (BMP), 1 (JPEG at imageQuality)
     * or 2 (PNG). The bitmap that gets encoded is recycled afterwards, so callers must not draw it
     * again.
     */
    private byte[] encodeBitmap(Bitmap imageArg, int compressionFormat, int imageQuality, int scaleFactor) {

        byte[] rc = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Scaling is skipped for bitmaps with a side of 1, such as the 1x1 placeholders.
        if (scaleFactor > 0 && (imageArg.getWidth() > 1 && imageArg.getHeight() > 1)) {
            imageArg = scaleBitmap(imageArg, scaleFactor);
        }

        switch (compressionFormat) {
            case 0:
                byte[] raw = BmpEncoder.encodeBitmap(imageArg, true);
                imageArg.recycle();
                rc = raw;
                break;
            case 1:
                imageArg.compress(Bitmap.CompressFormat.JPEG, imageQuality, output);
                imageArg.recycle();
                rc = output.toByteArray();
                break;
            case 2:
                imageArg.compress(Bitmap.CompressFormat.PNG, 100, output);
                imageArg.recycle();
                rc = output.toByteArray();
                break;
        }
        return rc;
    }

    /**
     * Groups decoder type ids for the per-group limits. Id 1 is Data Matrix. Ids 13, 14, 28 and 29
     * (QR, Aztec Code, QR again and MaxiCode in symbologyName) form the QR group. Id 19 is
     * DotCode. Every other id, unknown ones included, counts as 1D, stacked or postal.
     */
    private CommandBase.SymbologyGroup toSymbologyGroup(int systemType) {
        switch (systemType) {
            case 1:
                return CommandBase.SymbologyGroup.DATA_MATRIX;
            case 13:
            case 29:
            case 14:
            case 28:
                return CommandBase.SymbologyGroup.QR_MAXI_AZTEC_CODE;
            case 19:
                return CommandBase.SymbologyGroup.DOT_CODE;
        }
        return CommandBase.SymbologyGroup.ONED_STACKED_POSTAL;
    }

    /**
     * Per-group counts for the set in progress, checked against maxCodes1, 2, 3 and 5.
     * resetCounters zeroes them together with decodedCount.
     */
    private int dataMatrixCount = 0, qrAztecCount = 0, oneDCount = 0, dotCodeCount = 0;
    /**
     * Codes gathered for the current set, in report order. handleResults appends to it across
     * frames, and resetCounters empties it once a set is reported or abandoned.
     */
    private ArrayList<BarcodeResultHolder> decodedItems;
    /**
     * One image and SVG record per frame of the current set. They are written out with the set,
     * each under its own id.
     */
    private ArrayList<ImageRecord> imageRecords;
    private ImageRecord currentRecord;
    private int decodedCount = 0;

    /**
     * Creates the lists on first use and clears them afterwards instead of replacing them, so the
     * same list objects stay in use.
     */
    private void resetCounters() {
        decodedCount = dataMatrixCount = oneDCount = qrAztecCount = dotCodeCount = 0;
        if (decodedItems == null) {
            decodedItems = new ArrayList<BarcodeResultHolder>();
        } else {
            decodedItems.clear();
        }
        if (imageRecords == null)
            imageRecords = new ArrayList<ImageRecord>();
        else
            imageRecords.clear();

    }

    /**
     * Display name for a decoder type id, used in XML results and SVG labels. Several ids share a
     * name (3 to 6 are Databar, 7 to 10 are UPC/EAN), and ids not listed give 'Unknown'.
     */
    private String symbologyName(int barcodeId) {
        String result = "Unknown";
        switch (barcodeId) {
            case 0:
                result = "None";
                break;
            case 1:
                result = "Data Matrix";
                break;
            case 2:
                result = "Code 39";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                result = "Databar";
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                result = "UPC/EAN";
                break;
            case 11:
            case 20:
                result = "Code 128";
                break;
            case 12:
                result = "PDF417";
                break;
            case 13:
            case 28:
                result = "QR";
                break;
            case 14:
                result = "AztecCode";
                break;
            case 15:
            case 21:
            case 24:
                result = "Interleaved 2 of 5";
                break;
            case 16:
            case 25:
            case 26:
            case 27:
                result = "Code 25";
                break;
            case 17:
                result = "Code 93";
                break;
            case 18:
                result = "Codabar";
                break;
            case 19:
                result = "DotCode";
                break;
            case 22:
                result = "Code 11";
                break;
            case 23:
                result = "MSI";
                break;
            case 29:
                result = "MaxiCode";
                break;
            case 30:
                result = "POSTNET";
                break;
            case 31:
                result = "PLANET";
                break;
            case 32:
                result = "IMB";
                break;
            case 33:
                result = "British Post";
                break;
            case 34:
                result = "Micro PDF417";
                break;
            case 35:
                result = "C39 to C32";
                break;
            case 36:
                result = "Australia Post";
                break;
            case 37:
                result = "Telepen";
                break;
        }
        return result;
    }

    /**
     * Marks the ids whose typeName is also written as symbologyExtra, so variants that share a
     * name can be told apart. For example, id 28 is reported as QR with its typeName as the extra.
     * Id 3, though Databar, is not marked.
     */
    private boolean hasExtraInfo(int barcodeId) {

        boolean result = false;

        switch (barcodeId) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Builds the XML result and sends it as XML_RESULT under the given sequence. A null or
     * one-item list gives only the outer general block. With two or more items, each item gets a
     * nested result numbered downward (sequence-1, sequence-2, and so on) and the outer image_id
     * is -1. For sequence 8 and two items, the nested ids are 7 and 6.
     */
    private void buildXmlResult(ArrayList<BarcodeResultHolder> items, int sequence) {
        String res;
        res = "";
        // appendOpenTag wraps its tag in angle brackets, so this produces the prolog '<?xml
        // version="1.0"?>' followed by CR LF.
        res = appendOpenTag(res, "?xml version=\"1.0\"?", "\r\n");
        res = appendOpenTag(res, "result id=\"" + String.valueOf(sequence) + "\" image_id=\"" + ((items != null && items.size() > 1) ? "-1" : String.valueOf(sequence)) + "\" version=\"1\"", "\r\n");

        if (items != null && items.size() > 1) {
            for (int i = 0; i < items.size(); i++) {
                res = appendOpenTag(res, "result id=\"" + String.valueOf(sequence - i - 1) + "\" image_id=\"" + String.valueOf(items.get(i).getId()) + "\"", "\r\n");
                res = appendOpenTag(res, "general", "\r\n");

                // appendOpenTag puts the value straight after the opening tag, and appendCloseTag
                // then adds the closing tag and a line feed.
                res = appendOpenTag(res, "status", "GOOD READ");
                res = appendCloseTag(res, "status");

                res = appendOpenTag(res, "readStringEncoding", items.get(i).getResult().textEncoding);
                res = appendCloseTag(res, "readStringEncoding");
                res = appendOpenTag(res, "full_string encoding=\"base64\"", Base64.encodeToString(items.get(i).getResult().bytes, Base64.DEFAULT));
                res = appendCloseTag(res, "full_string");
                res = appendOpenTag(res, "isGS1", (items.get(i).getResult().isGS1 ? "1" : "0"));
                res = appendCloseTag(res, "isGS1");

                res = appendOpenTag(res, "symbology", symbologyName(items.get(i).getResult().type));
                res = appendCloseTag(res, "symbology");
                if (hasExtraInfo(items.get(i).getResult().type)) {
                    res = appendOpenTag(res, "symbologyExtra", items.get(i).getResult().typeName);
                    res = appendCloseTag(res, "symbologyExtra");
                }

                res = appendOpenTag(res, "decode_time", String.valueOf(items.get(i).getDecodeTime()));
                res = appendCloseTag(res, "decode_time");

                res = appendCloseTag(res, "general");
                res = appendCloseTag(res, "result");
            }
        }

        res = appendOpenTag(res, "general", "\r\n");

        // A null or empty list is a bad read: the status says so, and full_string is written
        // empty.
        res = appendOpenTag(res, "status", ((items != null && items.size() > 0) ? "GOOD READ" : "BAD READ"));
        res = appendCloseTag(res, "status");

        if (items != null && items.size() > 0) {
            // readStringEncoding is given only for a single code, because the joined string below
            // may mix encodings.
            if (items.size() == 1) {
                res = appendOpenTag(res, "readStringEncoding", items.get(0).getResult().textEncoding);
                res = appendCloseTag(res, "readStringEncoding");
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                for (int i = 0; i < items.size(); i++) {
                    // The raw bytes of all codes are joined with CR LF between them and base64
                    // encoded as one string. For two codes 'A' and 'B', that is the bytes of
                    // 'A\r\nB'.
                    stream.write(items.get(i).getResult().bytes);
                    if (i < items.size() - 1) {
                        stream.write("\r\n".getBytes("UTF-8"));
                    }
                }

                // Base64.DEFAULT breaks its output into 76-character lines, so long payloads span
                // several lines inside the element.
                res = appendOpenTag(res, "full_string encoding=\"base64\"", ((stream.size() > 0) ? (Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)) : ""));
            } catch (IOException e) {
                res = appendOpenTag(res, "full_string encoding=\"base64\"", "");
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        } else {
            res = appendOpenTag(res, "full_string encoding=\"base64\"", "");
        }
        res = appendCloseTag(res, "full_string");

        if (items != null && items.size() == 1) {
            res = appendOpenTag(res, "isGS1", (items.get(0).getResult().isGS1 ? "1" : "0"));
            res = appendCloseTag(res, "isGS1");

            res = appendOpenTag(res, "symbology", symbologyName(items.get(0).getResult().type));
            res = appendCloseTag(res, "symbology");

            if (hasExtraInfo(items.get(0).getResult().type)) {
                res = appendOpenTag(res, "symbologyExtra", items.get(0).getResult().typeName);
                res = appendCloseTag(res, "symbologyExtra");
            }

            res = appendOpenTag(res, "decode_time", String.valueOf(items.get(0).getDecodeTime()));
            res = appendCloseTag(res, "decode_time");
        }

        res = appendCloseTag(res, "general");
        // Statistics sit inside the result element, after the general block.
        res = buildStatistics(res);
        res = appendCloseTag(res, "result");
        byte[] rawResult = new byte[0];
        String systemResult = res;

        try {
            rawResult = systemResult.getBytes("US-ASCII");
            // Passing non-null raw bytes sends the XML through writeResult's payload path: a
            // header with the byte length, then the unescaped ASCII bytes.
            writeResult(DmccResponseStatus.XML_RESULT, systemResult, rawResult, sequence);
        } catch (Exception ex) {
        }

    }

    /**
     * Canvas size comes from the container when one is set, otherwise from the first result's
     * image. With neither, only an empty svg/g pair is returned. Batch mode fits the image into
     * the view. Otherwise coordinates are mapped into cropRect, so cropRect and previewPoint must
     * be set whenever a controller exists.
     */
    private String buildSvgOverlay(ArrayList<BarcodeScanner.MWResult> results, int sequenceNumber, boolean batchMode) {
        int imageHeight = 0;
        int imageWidth = 0;
        // getMeasuredWidth and getMeasuredHeight stay 0 until the container has been measured
        // once.
        if (previewContainer != null) {
            imageHeight = previewContainer.getMeasuredHeight();
            imageWidth = previewContainer.getMeasuredWidth();
        } else {
            if (results != null && results.size() > 0) {
                imageHeight = results.get(0).imageHeight;
                imageWidth = results.get(0).imageWidth;
            } else {
                // Unlike the normal output, this early return has no XML prolog, width, height or
                // viewBox.
                String emptySvgOverlay = "<svg id=\"" + String.valueOf(sequenceNumber) + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">" + "<g xml:space=\"preserve\" stroke=\"#00FF00\" id=\"" + String.valueOf(sequenceNumber) + "\">";
                emptySvgOverlay += "</g>";
                emptySvgOverlay += "</svg>";
                return emptySvgOverlay;
            }
        }
        // Four corners per result, p1 to p4 in order, stored at indices i*4 to i*4+3.
        PointF[] locationPoints = new PointF[(results != null) ? (results.size() * 4) : 0];

        // The colours come from MWOverlay's static settings with alpha removed: 0xFF00FF00 gives
        // '#00FF00'.
        String resultColor = String.format("#%06X", (0xFFFFFF & MWOverlay.locationLineColor));
        String roiColor = String.format("#%06X", (0xFFFFFF & MWOverlay.targetRectLineColor));

        if (results != null && results.size() > 0) {
            // Batch mode fits the image so it covers the whole view, splitting the overflow
            // evenly. Example: a 1280x720 image in a 1080x1920 view has an image ratio of 1.78
            // against a view ratio of 0.56. So the scale is 1920/720 = 2.667 and deltaX =
            // (2.667*1280 - 1080)/2 = 1166.7.
            if (batchMode) {
                float imageRatio = (float) results.get(0).imageWidth / (float) results.get(0).imageHeight;
                float viewRatio = (float) imageWidth / (float) imageHeight;
                float scalingFactor = (float) imageWidth / (float) results.get(0).imageWidth;
                float deltaX = 0;
                float deltaY = 0;
                if (viewRatio > imageRatio) {
                    deltaY = (scalingFactor * results.get(0).imageHeight - imageHeight) / 2;
                } else if (viewRatio < imageRatio) {
                    scalingFactor = (float) imageHeight / (float) results.get(0).imageHeight;
                    deltaX = (scalingFactor * results.get(0).imageWidth - imageWidth) / 2;
                }

                for (int i = 0; i < results.size(); i++) {
                    locationPoints[i * 4] = new PointF(results.get(i).locationPoints.p1.x * scalingFactor - deltaX,
                            results.get(i).locationPoints.p1.y * scalingFactor - deltaY);
                    locationPoints[i * 4 + 1] = new PointF(results.get(i).locationPoints.p2.x * scalingFactor - deltaX,
                            results.get(i).locationPoints.p2.y * scalingFactor - deltaY);
                    locationPoints[i * 4 + 2] = new PointF(results.get(i).locationPoints.p3.x * scalingFactor - deltaX,
                            results.get(i).locationPoints.p3.y * scalingFactor - deltaY);
                    locationPoints[i * 4 + 3] = new PointF(results.get(i).locationPoints.p4.x * scalingFactor - deltaX,
                            results.get(i).locationPoints.p4.y * scalingFactor - deltaY);
                }
            } else {
                // Outside batch mode the canvas takes the crop rectangle's size in place of the
                // container size.
                imageHeight = cropRect[3] - cropRect[2];
                imageWidth = cropRect[1] - cropRect[0];
                if (previewController != null) {
                    // The longer preview side over the result image width. For example,
                    // previewPoint 720x1280 and a 640-wide image give 2.0.
                    float scalingFactor = (float) (Math.max(previewPoint.x, previewPoint.y)) / (float) results.get(0).imageWidth;
                    // For ROTATION_0 and ROTATION_180 the points are turned 90 degrees. (x, y)
                    // becomes (imageHeight - y, x) before scaling, and is then shifted by the crop
                    // origin.
                    if (previewController.resultRotation != Surface.ROTATION_0 && previewController.resultRotation != Surface.ROTATION_180) {
                        for (int i = 0; i < results.size(); i++) {
                            // Example: p1 at (100, 50), scale 2 and crop origin (40, 60) lands at
                            // (160, 40).
                            locationPoints[i * 4] = new PointF(results.get(i).locationPoints.p1.x * scalingFactor - cropRect[0],
                                    results.get(i).locationPoints.p1.y * scalingFactor - cropRect[2]);
                            locationPoints[i * 4 + 1] = new PointF(results.get(i).locationPoints.p2.x * scalingFactor - cropRect[0],
                                    results.get(i).locationPoints.p2.y * scalingFactor - cropRect[2]);
                            locationPoints[i * 4 + 2] = new PointF(results.get(i).locationPoints.p3.x * scalingFactor - cropRect[0],
                                    results.get(i).locationPoints.p3.y * scalingFactor - cropRect[2]);
                            locationPoints[i * 4 + 3] = new PointF(results.get(i).locationPoints.p4.x * scalingFactor - cropRect[0],
                                    results.get(i).locationPoints.p4.y * scalingFactor - cropRect[2]);
                        }
                    } else {
                        for (int i = 0; i < results.size(); i++) {
                            // Example: imageHeight 480, p1 at (100, 50), scale 2 and crop origin
                            // (0, 0) give (860, 200).
                            locationPoints[i * 4] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p1.y) * scalingFactor - cropRect[0],
                                    results.get(i).locationPoints.p1.x * scalingFactor - cropRect[2]);
                            locationPoints[i * 4 + 1] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p2.y) * scalingFactor - cropRect[0],
                                    results.get(i).locationPoints.p2.x * scalingFactor - cropRect[2]);
                            locationPoints[i * 4 + 2] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p3.y) * scalingFactor - cropRect[0],
                                    results.get(i).locationPoints.p3.x * scalingFactor - cropRect[2]);
                            locationPoints[i * 4 + 3] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p4.y) * scalingFactor - cropRect[0],
                                    results.get(i).locationPoints.p4.x * scalingFactor - cropRect[2]);
                        }
                    }
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        // width, height and viewBox all use the canvas size, so one SVG unit is one pixel.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
                .append("<svg id=\"").append(String.valueOf(sequenceNumber))
                .append("\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"")
                .append(" width=\"").append(imageWidth).append("px\"")
                .append(" height=\"").append(imageHeight).append("px\"")
                .append(" viewBox=\"0 0 ").append(imageWidth).append(" ").append(imageHeight).append("\"")
                .append(" fill=\"none\">\r\n");
        String svgOverlay = sb.toString();
        float roiX = 0;
        float roiY = 0;
        float roiW = 0;
        float roiH = 0;
        if (!batchMode) {
            // percentCrop is in percent: left and top give the corner, right and bottom the size.
            roiX = percentCrop.right / 100.0f * (float) imageWidth;
            roiH = percentCrop.bottom / 100.0f * (float) imageHeight;
            roiW = percentCrop.left / 100.0f * (float) imageWidth;
            roiY = percentCrop.top / 100.0f * (float) imageHeight;
            // The crop outline is always stroked in blue rather than an MWOverlay colour. With
            // percentCrop (2, 2, 96, 96) on a 1000x500 canvas, its corners run from (20, 10) to
            // (980, 490).
            svgOverlay += "<g xml:space=\"preserve\" stroke=\"" + "#0000FF" + "\" id=\"" + String.valueOf(sequenceNumber) + "\">\n";
            svgOverlay += "<polygon class=\"ROI\" fill=\"none\" points=\"" + roiW + "," + roiY + " " + (roiW + roiX) + "," + roiY + " " + (roiW + roiX) + "," + (roiY + roiH) + " " + roiW + "," + (roiY + roiH) + "\" />\r\n";
            svgOverlay += "</g>\r\n";
        }

        if (targetDecoding && drawRoiGuides && !batchMode) {
            float cx, cy, w, h;

            // Without a custom region, a 1% square at the centre is used and drawn as a crosshair
            // below.
            if (useRoiCustom) {
                cx = roiCenterX;
                cy = roiCenterY;
                w = roiWidth;
                h = roiHeight;
            } else {
                cx = 50;
                cy = 50;
                w = 1;
                h = 1;
            }
            float left;
            float top;
            float width;
            float height;

            // The region is clipped to 0 to 100 percent on each axis. Centre 5 and width 20 give
            // left -5, so the width shrinks to 15 and left becomes 0. Centre 95 and width 20 give
            // left 85 and width 15.
            left = cx - w / 2;
            top = cy - h / 2;
            int leftSign = left > 0 ? 1 : left == 0 ? 0 : -1;
            int topSign = top > 0 ? 1 : top == 0 ? 0 : -1;

            if (leftSign >= 0) {
                width = left + w > 100 ? (100 - left) : w;
                left = left < 0 ? 0 : left;
            } else {
                width = w - (0 - left);
                left = 0;
            }

            if (topSign >= 0) {
                height = top + h > 100 ? (100 - top) : h;
                top = top < 0 ? 0 : top;
            } else {
                height = h - (0 - top);
                top = 0;
            }

            // The clipped percentages become pixels of the canvas: left 25 on a 1000-wide canvas
            // is x = 250.
            left = (left / 100) * imageWidth;
            top = (top / 100) * imageHeight;
            width = (width / 100) * imageWidth;
            height = (height / 100) * imageHeight;

            svgOverlay += "<g xml:space=\"preserve\" stroke=\"" + roiColor + "\" id=\"" + String.valueOf(sequenceNumber) + "\">\n";

            if (useRoiCustom) {
                // The custom region is drawn as corner brackets. The top and bottom edges show
                // only their outer thirds, and the left and right sides are drawn in full.
                float step = width / 3;
                svgOverlay += "<line x1=\"" + left + "\" y1=\"" + top + "\" x2=\"" + (left + step) + "\" y2=\"" + top + "\" stroke-width=\"4\"/>\n";
                svgOverlay += "<line x1=\"" + left + "\" y1=\"" + top + "\" x2=\"" + left + "\" y2=\"" + (top + height) + "\" stroke-width=\"4\"/>\n";
                svgOverlay += "<line x1=\"" + (left + step) + "\" y1=\"" + (top + height) + "\" x2=\"" + left + "\" y2=\"" + (top + height) + "\" stroke-width=\"4\"/>\n";
                svgOverlay += "<line x1=\"" + (left + width) + "\" y1=\"" + top + "\" x2=\"" + (left + 2 * step) + "\" y2=\"" + top + "\" stroke-width=\"4\"/>\n";
                svgOverlay += "<line x1=\"" + (left + width) + "\" y1=\"" + top + "\" x2=\"" + (left + width) + "\" y2=\"" + (top + height) + "\" stroke-width=\"4\"/>\n";
                svgOverlay += "<line x1=\"" + (left + width) + "\" y1=\"" + (top + height) + "\" x2=\"" + (left + 2 * step) + "\" y2=\"" + (top + height) + "\" stroke-width=\"4\"/>\r\n";
            } else {
                // Without a custom region, two lines cross at the centre of the clipped square.
                svgOverlay += "<line x1=\"" + left + "\" y1=\"" + (top + height / 2) + "\" x2=\"" + (left + width) + "\" y2=\"" + (top + height / 2) + "\" stroke-width=\"4\"/>\n";
                svgOverlay += "<line x1=\"" + (left + width / 2) + "\" y1=\"" + top + "\" x2=\"" + (left + width / 2) + "\" y2=\"" + (top + height) + "\" stroke-width=\"4\"/>\r\n";
            }
            svgOverlay += "</g>\r\n";
        }

        int minX, maxY, minY, padding = 60, textPadding = 30;
        Point labelPos;
        if ((results != null) && (results.size() > 0)) {
            // The label starts at the code's left edge, 60 px below its lowest point. If that plus
            // 30 leaves the image, the label moves to the top edge instead.
            for (int i = 0; i < results.size(); i++) {
                //Find text location
                minX = (int) locationPoints[i * 4].x;
                maxY = (int) locationPoints[i * 4].y;
                minY = (int) locationPoints[i * 4].y;

                if ((int) locationPoints[i * 4 + 1].x < minX) {
                    minX = (int) locationPoints[i * 4 + 1].x;
                }
                if ((int) locationPoints[i * 4 + 2].x < minX) {
                    minX = (int) locationPoints[i * 4 + 2].x;
                }
                if ((int) locationPoints[i * 4 + 3].x < minX) {
                    minX = (int) locationPoints[i * 4 + 3].x;
                }

                if ((int) locationPoints[i * 4 + 1].y > maxY) {
                    maxY = (int) locationPoints[i * 4 + 1].y;
                }
                if ((int) locationPoints[i * 4 + 2].y > maxY) {
                    maxY = (int) locationPoints[i * 4 + 2].y;
                }
                if ((int) locationPoints[i * 4 + 3].y > maxY) {
                    maxY = (int) locationPoints[i * 4 + 3].y;
                }

                labelPos = new Point(minX, maxY + padding);
                if (labelPos.y + textPadding > imageHeight) {
                    if ((int) locationPoints[i * 4 + 1].y < minY) {
                        minY = (int) locationPoints[i * 4 + 1].y;
                    }
                    if ((int) locationPoints[i * 4 + 2].y < minY) {
                        minY = (int) locationPoints[i * 4 + 2].y;
                    }
                    if ((int) locationPoints[i * 4 + 3].y < minY) {
                        minY = (int) locationPoints[i * 4 + 3].y;
                    }
                    int dy;
                    // In the moved case the second label line sits at minY - dy. With minY above
                    // 60 it is 30 px above the code's top edge. With minY from 31 to 60 it is on
                    // that edge. With minY of 30 or less it is 30 px below it. The first line is
                    // always 30 px higher.
                    if (minY > padding) {
                        dy = textPadding;
                    } else {
                        if (minY > (textPadding)) {
                            dy = 0;
                        } else {
                            dy = -textPadding;
                        }
                    }
                    // In this case the left edge is taken from p1 and p4 only, not from all four
                    // corners.
                    if ((int) locationPoints[i * 4 + 3].x < (int) locationPoints[i * 4].x) {
                        minX = (int) locationPoints[i * 4 + 3].x;
                    } else {
                        minX = (int) locationPoints[i * 4].x;
                    }
                    labelPos = new Point(minX, minY - dy);
                }
                int fontSize = 24;

                // Line breaks become spaces so the label stays on one line. Font size is 24 up to
                // 10 characters, 22 up to 20, 20 up to 30, and 18 beyond that, when the text is
                // cut to 29 characters plus '...'.
                String text = results.get(i).text.replaceAll("\n", " ").replaceAll("\r", " ");

                if (text.length() > 10) fontSize = 22;
                if (text.length() > 20) fontSize = 20;
                if (text.length() > 30) {
                    fontSize = 18;
                    text = text.substring(0, 29) + "...";
                }

                String ppm = "";
                // Pixels per module are shown only when both the module count and the module size
                // are above 0.01. The 2D types 1, 13, 14, 19, 28 and 29 average the X and Y sizes,
                // and the others use X. The default locale chooses the decimal separator.
                if (results.get(i).modulesCountX > 0.01 && results.get(i).moduleSizeX > 0.01) {
                    boolean useAverage = (results.get(i).type == 13) || (results.get(i).type == 28) || (results.get(i).type == 14) || (results.get(i).type == 1) || (results.get(i).type == 19) || (results.get(i).type == 29);
                    ppm = String.format(Locale.getDefault(), ", %.2f PPM", useAverage ? (results.get(i).moduleSizeX + results.get(i).moduleSizeY) / 2.0f : results.get(i).moduleSizeX);
                }
                // With several results, each group gets its own id, counting down from
                // sequenceNumber (n, n-1, and so on). A single result uses sequenceNumber.
                if (results.size() > 1) {
                    svgOverlay = appendOpenTag(svgOverlay, "g xml:space=\"preserve\" stroke=\"" + resultColor + "\" id=\"" + String.valueOf(sequenceNumber - i) + "\"", "\r\n");
                } else {
                    svgOverlay = appendOpenTag(svgOverlay, "g xml:space=\"preserve\" stroke=\"" + resultColor + "\" id=\"" + String.valueOf(sequenceNumber) + "\"", "\r\n");
                }

                svgOverlay += String.format(Locale.getDefault(), "<polygon class=\"result\" fill=\"none\" points=\"%d," +
                                "%d %d,%d %d,%d " +
                                "%d,%d\" stroke-width=\"4\" />\r\n",
                        (int) locationPoints[i * 4].x, (int) locationPoints[i * 4].y,
                        (int) locationPoints[i * 4 + 1].x, (int) locationPoints[i * 4 + 1].y,
                        (int) locationPoints[i * 4 + 2].x, (int) locationPoints[i * 4 + 2].y,
                        (int) locationPoints[i * 4 + 3].x, (int) locationPoints[i * 4 + 3].y);

                // The decoded text is XML-escaped and drawn 30 px above the line with the
                // symbology name and PPM.
                svgOverlay += "<text x=\"" + labelPos.x + "\" y=\"" + (labelPos.y - 30) + "\" font-family=\"monospace\" font-size=\"" + fontSize + "\">" + escapeXml(text) + "</text>\r\n";
                svgOverlay += "<text x=\"" + labelPos.x + "\" y=\"" + labelPos.y + "\" font-family=\"monospace\" font-size=\"" + fontSize + "\">" + symbologyName(results.get(i).type) + ppm + "</text>\r\n";

                svgOverlay = appendCloseTag(svgOverlay, "g");
            }
        }

        svgOverlay = appendCloseTag(svgOverlay, "svg");
        return svgOverlay;
    }

    /**
     * '&' is replaced first, so the entities added after it are not escaped twice: 'a<b&c' becomes
     * 'a&lt;b&amp;c'.
     */
    private String escapeXml(String value) {
        return value.replaceAll("&", "&amp;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&#39;")
                .replaceAll(">", "&gt;")
                .replaceAll("<", "&lt;");
    }

    /**
     * Sends a version 2 status document holding only the statistics block, as XML_STATISTICS
     * through writeResult's payload path.
     */
    private void sendStatistics(int sequenceNumber) {
        String res;
        res = "";
        res = appendOpenTag(res, "?xml version=\"1.0\"?", "\r\n");
        res = appendOpenTag(res, "status version = \"2\"", "\r\n");
        res = buildStatistics(res);
        res = appendCloseTag(res, "status");
        byte[] rawResult = new byte[0];
        String systemResult = res;

        try {
            rawResult = systemResult.getBytes("US-ASCII");
            writeResult(DmccResponseStatus.XML_STATISTICS, systemResult, rawResult, sequenceNumber);
        } catch (Exception ex) {
        }
    }

    /**
     * Only good_reads, bad_reads and triggers_missed come from counters. The other fields are
     * always written as 0.
     */
    private String buildStatistics(String res) {
        res = appendOpenTag(res, "statistics", "\r\n");

        res = appendOpenTag(res, "read_stats", "\r\n");

        res = appendOpenTag(res, "good_reads", String.valueOf(goodReads));
        res = appendCloseTag(res, "good_reads");

        res = appendOpenTag(res, "bad_reads", String.valueOf(badReads));
        res = appendCloseTag(res, "bad_reads");
        res += "<passed_validations>0</passed_validations>\r\n";
        res += "<failed_validations>0</failed_validations>\r\n";
        res += "<triggers_missed>" + missedTriggers + "</triggers_missed>\r\n";

        res += "<trigger_overruns>0</trigger_overruns>\r\n";
        res += "<buffer_overflows>0</buffer_overflows>\r\n";
        res += "<item_count>0</item_count>\r\n";
        res = appendCloseTag(res, "read_stats");
        res = appendCloseTag(res, "statistics");
        return res;
    }

    private String appendOpenTag(String output, String tag, String value) {

        // Nothing is escaped here. Passing CR LF as the value opens a nested block on its own
        // line.
        output += "<" + tag + ">" + value;
        return output;
    }

    private String appendCloseTag(String output, String tag) {
        output += "</" + tag + ">\n";
        return output;
    }

    /**
     * Builds a command reply: '||0', then ':id' for an id of 0 or more, then '[status]', the value
     * and CR LF. For example, id 5, a status whose value is 0 and value '80' give
     * '||0:5[0]80\r\n'. A negative id drops the ':id' part. The bytes use the platform default
     * charset.
     */
    private byte[] buildReply(int requestId, DmccResponseStatus status, String value) {
        String body = value + "\r\n";
        String idPart = "";
        if (requestId >= 0) {
            idPart = ":" + requestId;
        }
        return ("||0" + idPart + "[" + status.getValue() + "]" + body).getBytes();
    }

    @Override
    protected boolean login(String user, String password, int timeoutMs) {
        // Any user and password are accepted.
        return true;
    }

    /**
     * Returns how many milliseconds the setup took. The order matters: the permission check comes
     * first, then the output buffer is cleared, the controller is created, and registerLicense,
     * readSettings and the trigger and key listener setup run in that order.
     */
    @Override
    protected int beginConnect(int timeoutMs) {
        try {
            long sw = System.currentTimeMillis();

            // Runtime permission is checked only for apps targeting API 23 or later. Older targets
            // receive the camera permission at install time.
            if (context.getApplicationInfo().targetSdkVersion >= 23
                    && context.getPackageManager().checkPermission(
                    Manifest.permission.CAMERA,
                    context.getPackageName())
                    != PackageManager.PERMISSION_GRANTED) {
                throw new CameraPermissionException("You need to allow access to the Camera");
            }

            synchronized (outputBuffer) {
                // Restarts reading at 0, undoing the -1 that closeTransport leaves, so readRaw
                // works again after a reconnect.
                readOffset = 0;
                outputBuffer.reset();
            }

            // The controller is created only once, so reconnecting keeps the same controller and
            // the lifecycle callbacks are registered only once.
            if (previewController == null) {
                previewController = new PreviewController(previewContainer,
                        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE),
                        context.getResources().getDisplayMetrics(),
                        this
                );

                if (context instanceof Activity) {
                    ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
                }
            }
            registerLicense();
            readSettings();
            // Continuous mode needs the trigger layout even when the button is hidden, because the
            // controller receives it as its overlay.
            if (triggerButtonVisible || continuousMode) {
                updateTriggerButton(triggerButtonVisible);
            }
            if (keyListenerEnabled) {
                attachKeyListener();
            }


            synchronized (outputBuffer) {
                // Cleared again after setup, so bytes written while connecting are not delivered
                // to the first read.
                outputBuffer.reset();
            }
            int connectTimeMs = (int) (System.currentTimeMillis() - sw);

            return connectTimeMs;
        } catch (Throwable t) {
            // Any Throwable, including the checked CameraPermissionException, leaves unchanged
            // even though beginConnect declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates. The
        // RuntimeException return type only lets callers write 'throw sneakyThrow(t)'.
        throw (T) thrown;
    }

    void setLicense(String key) {
        // Takes effect at the next beginConnect, where registerLicense reads it. A key set here
        // takes precedence over the manifest entry.
        this.licenseKey = key;
    }

    void setCustomData(String data) {
        this.customData = data;
    }

    /**
     * A null group switches back to activityMode, which uses its own dialog. Any running scan is
     * stopped first, then the controller's views are moved to the new parent.
     */
    void setPreviewContainer(ViewGroup viewGroup) {
        previewContainer = viewGroup;

        activityMode = previewContainer == null;

        stopScanning();
        if (previewController != null) {
            previewController.clearViews();
            if (previewController != null && previewContainer != null) {
                previewController.setParentView(previewContainer);
            }
        }
    }

    void attachDevice() {
        // Loads the settings CommandProcessor has stored for this context, which may overwrite the
        // fields above.
        commandProcessor.loadSettings(context);
    }

    /**
     * KeyListenerAttacher runs on the main thread. keyListenerAttached stops a second attach from
     * being posted.
     */
    private void attachKeyListener() {
        if (keyListenerAttached) {
            return;
        }
        MainThreadRunner.post(new KeyListenerAttacher(this));
    }

    View.OnKeyListener keyListener;
    ViewGroup contentView = null;

    /**
     * Undoes the attach on contentView: the listener is removed and focus mode is turned off. It
     * does nothing when nothing is attached.
     */
    private void removeKeyListener() {
        if (!keyListenerAttached) {
            return;
        }
        contentView.setOnKeyListener(null);
        keyListener = null;
        contentView.setFocusableInTouchMode(false);
        contentView = null;
        keyListenerAttached = false;
    }

    private void decodeLoadedImage(byte[] rawBytes) {
        if (previewController != null) {
            // The whole payload is handed to the controller's still-image decoder, and its results
            // come back like camera results.
            previewController.decodeStaticImage(rawBytes, rawBytes.length);
        }
    }

    /**
     * Parses one "||" frame ending in CRLF and writes exactly one reply, with two exceptions.
     * IMAGE.LOAD is answered when the payload arrives in writeRaw, and a valid LIVEIMG.SEND is
     * answered by sendLiveImage. Pattern groups are: 1 the request id after ':', 2 the digits after
     * ';', 3 GET or SET, 4 the item, 5 the arguments. E.g. "||:5>GET BATTERY.CHARGE\r\n" gives id
     * 5, op GET and item BATTERY.CHARGE. Matching ignores case and names are upper-cased.
     */
    private void handleCommand(String command) {
        // A one-byte placeholder. Any path that leaves rawResult at this length gets
        // INVALID_COMMAND at the end, and a command not starting with '||' is answered with this
        // single NUL byte.
        byte[] rawResult = new byte[1];
        rawResult[0] = '\0';
        if (command.startsWith("||")) {
            String channelId = null;
            String parentId = "";
            String op = null;
            String item = null;
            String[] value = null;
            int requestId = -1;

            // The frame must end in CR LF or nothing matches. Digits right after '||' and anything
            // after a second ';' before '>' are accepted but ignored.
            Pattern cmdPattern = Pattern.compile("(?i)\\|\\|\\d*(?::(\\d+)?)?(?:;(\\d+))?(?:;[^>]*)?>(?:((?:GET)|(?:SET))\\s+)?(\\S+)\\s*(.*)\\r\\n");
            Matcher matcher = cmdPattern.matcher(command);
            if (matcher.matches()) {
                try {
                    // With no id, group 1 is null and parseInt throws, so requestId stays -1 and
                    // replies leave out the ':id' part.
                    requestId = Integer.parseInt(matcher.group(1));
                } catch (Exception ex) {
                    requestId = -1;
                }
                channelId = matcher.group(2);
                if (channelId != null) {
                    channelId = channelId.toUpperCase();
                }
                op = matcher.group(3);
                if (op != null) {
                    op = op.toUpperCase();
                }
                item = matcher.group(4);
                if (item != null) {
                    item = item.toUpperCase();
                }
                String valueGroup = matcher.group(5);
                // A quoted argument is kept whole, quotes included. Otherwise the arguments are
                // split on spaces and tabs: 'SET X "a b"' gives one value '"a b"', and 'SET X 1 2'
                // gives two values.
                if ((valueGroup != null) && (!"".equals(valueGroup.trim()))) {
                    valueGroup = valueGroup.trim();
                    if (valueGroup.startsWith("\"") && valueGroup.endsWith("\"")) {
                        value = new String[1];
                        value[0] = valueGroup;
                    } else {
                        value = valueGroup.split("[ \\t]+");
                    }
                }

                String result;

                if ("SET".equals(op)) {
                    // CommandProcessor returns a status code or a value. 501 falls back to the
                    // items handled here, 101, 102 and 104 become reply statuses, and anything
                    // else becomes the reply text.
                    result = commandProcessor.sendCommand(op, item != null ? item : "", value);
                    if ("501".equals(result)) {
                        // LIVEIMG.MODE with the single value 0 stops scanning, and any other
                        // single value starts an idle preview that waits for a trigger. Both run
                        // on the main thread, after the reply has been built.
                        if (!"LIVEIMG.MODE".equals(item)) {
                            rawResult = buildReply(requestId, DmccResponseStatus.INVALID_COMMAND, "");
                        } else {
                            if ((value == null) || (value.length != 1)) {
                                rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            } else {
                                if ("0".equals(value[0])) {
                                    MainThreadRunner.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopScanning();
                                        }
                                    });
                                } else {
                                    MainThreadRunner.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            startPreview(true);
                                        }
                                    });
                                }
                                rawResult = buildReply(requestId, DmccResponseStatus.NO_ERROR, "");
                            }
                        }
                    } else {
                        switch (result) {
                            case "101":
                                rawResult = buildReply(requestId, DmccResponseStatus.INVALID_COMMAND, "");
                                break;
                            case "102":
                                rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            case "104":
                                rawResult = buildReply(requestId, DmccResponseStatus.PARAMETER_REJECTED, "");
                                break;
                            default:
                                rawResult = buildReply(requestId, DmccResponseStatus.NO_ERROR, result);
                        }
                    }
                } else if ("GET".equals(op)) {
                    result = commandProcessor.sendCommand(op, item != null ? item : "", value);

                    if ("501".equals(result)) {
                        // BATTERY.CHARGE takes no arguments and is answered here because
                        // CommandProcessor does not supply it.
                        if (!"BATTERY.CHARGE".equals(item)) {
                            rawResult = buildReply(requestId, DmccResponseStatus.INVALID_COMMAND, "");
                        } else {
                            if (value == null) {
                                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                // With a null receiver, registerReceiver only returns the last
                                // sticky ACTION_BATTERY_CHANGED intent and registers nothing.
                                Intent batteryStatus = context.registerReceiver(null, ifilter);
                                if (batteryStatus == null) {
                                    // No battery state broadcast yet: the charge cannot be told.
                                    rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                } else {
                                    int currStateOfCharge = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                    int fullStateOfCharge = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                                    // The percentage is truncated: level 2 of scale 3 gives 66.67,
                                    // which is sent as 66.
                                    float percentage = (float) ((float) currStateOfCharge / fullStateOfCharge * 100.0);
                                    rawResult = buildReply(requestId, DmccResponseStatus.NO_ERROR, String.valueOf((int) percentage));
                                }
                            } else {
                                rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");

                            }
                        }
                    } else {
                        switch (result) {
                            case "101":
                                rawResult = buildReply(requestId, DmccResponseStatus.INVALID_COMMAND, "");
                                break;
                            case "102":
                                rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            default:
                                rawResult = buildReply(requestId, DmccResponseStatus.NO_ERROR, result);
                        }
                    }
                } else {
                    // BEEP takes a count of 0 to 3 and a type of 0 to 2, and plays count tones of
                    // 90 ms each. For example, 'BEEP 2 1' plays two DTMF D tones. The reply is
                    // built before the tones start.
                    if ("BEEP".equals(item)) {
                        if (value == null || value.length != 2) {
                            rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else {
                            // A non-numeric argument stays -1, so it is refused below like an
                            // out-of-range one.
                            int count = -1, type = -1;
                            try {
                                count = Integer.valueOf(value[0]);
                                type = Integer.valueOf(value[1]);
                            } catch (NumberFormatException ignored) {
                            }
                            if (count < 0 || count > 3 || type < 0 || type > 2) {
                                rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            } else {
                                rawResult = buildReply(requestId, DmccResponseStatus.NO_ERROR, "");
                                if (toneGenerator == null) {
                                    toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                                }
                                int i = 0;
                                while (i < count) {
                                    switch (type) {
                                        case 0:
                                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                                            break;
                                        case 1:
                                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 90);
                                            break;
                                        case 2:
                                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                                            break;
                                    }
                                    i++;
                                }
                            }
                        }
                    } else {
                        // Both items reset settings, and the flag passed is true only for
                        // DEVICE.DEFAULT. Neither item accepts arguments.
                        if ("CONFIG.DEFAULT".equals(item) || "DEVICE.DEFAULT".equals(item)) {
                            if (value == null) {
                                commandProcessor.applyActiveCodes("DEVICE.DEFAULT".equals(item));
                                commandProcessor.resetPreferences(context, "DEVICE.DEFAULT".equals(item));
                                rawResult = buildReply(requestId, DmccResponseStatus.NO_ERROR, "");
                            } else {
                                rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("CONFIG.SAVE".equals(item)) {
                            if (value == null) {
                                // Stores the current settings for this context, so attachDevice
                                // can load them again later.
                                commandProcessor.saveSettings(context);
                                rawResult = buildReply(requestId, DmccResponseStatus.NO_ERROR, "");
                            } else {
                                rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {
                            // Other items are split at dots into a parent and a name:
                            // 'LIVEIMG.SEND' gives LIVEIMG and SEND. Anything after a second dot
                            // is dropped, so 'A.B.C' gives A and B. An item without a dot keeps
                            // its name, with an empty parent.
                            if (item == null || !item.contains(".")) {
                                parentId = "";
                            } else {
                                String[] itemNames = item.split("\\.");
                                if (itemNames.length > 0)
                                    parentId = itemNames[0];
                                else
                                    parentId = "";
                                if (itemNames.length > 1)
                                    item = itemNames[1];
                                else
                                    item = "";
                            }

                            if (parentId.equals("")) {
                                // TRIGGER ON starts scanning at once through startPreview(false).
                                // OFF ends the scan through completeScan, which reports the
                                // gathered set or a bad read. Both run on the main thread after
                                // the reply is built.
                                if ("TRIGGER".equals(item)) {
                                    if (value == null || value.length != 1) {
                                        rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                    } else {
                                        if (!("ON".equalsIgnoreCase(value[0]) || "OFF".equalsIgnoreCase(value[0]))) {
                                            rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                        } else {
                                            if ("ON".equalsIgnoreCase(value[0])) {
                                                rawResult = buildReply(requestId, DmccResponseStatus.NO_ERROR, "");
                                                MainThreadRunner.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        startPreview(false);
                                                    }
                                                });
                                            } else {
                                                rawResult = buildReply(requestId, DmccResponseStatus.NO_ERROR, "");
                                                MainThreadRunner.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        completeScan();
                                                    }
                                                });
                                            }
                                        }
                                    }

                                } else
                                    rawResult = buildReply(requestId, DmccResponseStatus.INVALID_COMMAND, "");
                            } else if (parentId.equals("IMAGE")) {
                                if ("LOAD".equals(item)) {
                                    // No reply is written here. The size and status are kept, and
                                    // writeRaw replies when the image bytes arrive. A bad or
                                    // missing size still waits for the payload and then reports
                                    // INVALID_PARAM_OR_MISSING_FEATURE.
                                    imageRequestId = requestId;
                                    if (value == null || value.length != 1) {
                                        lastStatus = DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
                                        return;
                                    }
                                    try {
                                        imageSize = Integer.parseInt(value[0]);
                                        lastStatus = DmccResponseStatus.NO_ERROR;
                                    } catch (Exception ex) {
                                        lastStatus = DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
                                    }
                                    return;
                                }
                            } else if (parentId.equals("LIVEIMG")) {
                                if ("SEND".equals(item)) {
                                    if (value == null || value.length != 3) {
                                        rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                    } else {
                                        // mode 0..3 is the halving exponent for the image size,
                                        // format is 0 for BMP or 1 for JPEG, quality is 0..100.
                                        // A non-numeric argument stays -1, so it is refused below
                                        // like an out-of-range one.
                                        int mode = -1, format = -1, quality = -1;
                                        try {
                                            mode = Integer.parseInt(value[0]);
                                            format = Integer.parseInt(value[1]);
                                            quality = Integer.parseInt(value[2]);
                                        } catch (NumberFormatException ignored) {
                                        }
                                        if (mode < 0 || mode > 3 ||
                                                format < 0 || format > 1 ||
                                                quality < 0 || quality > 100) {
                                            rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                        } else {
                                            // No reply is written here, because sendLiveImage
                                            // writes the image reply once the frame has been
                                            // encoded.
                                            sendLiveImage(requestId, mode, format, quality);
                                            return;
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                // Catches every item that matched no branch, such as IMAGE.SAVE, or LIVEIMG.MODE
                // when sent without SET.
                if (rawResult.length == 1) {
                    rawResult = buildReply(requestId, DmccResponseStatus.INVALID_COMMAND, "");
                }
            } else {
                // A frame starting with '||' that does not match the pattern is refused with the
                // id left at -1.
                rawResult = buildReply(requestId, DmccResponseStatus.INVALID_COMMAND, "");
            }
        }

        writeBytes(rawResult);

    }

    private void writeBytes(byte[] rawResult) {
        // The waiting reader is woken before the bytes are written. If it finds nothing yet, it
        // simply waits again, because readRaw loops.
        synchronized (outputLock) {
            outputLock.notify();
        }
        synchronized (outputBuffer) {
            try {
                // OutputStream.write(byte[]) declares IOException, which is why the call needs a
                // catch.
                outputBuffer.write(rawResult);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sends a reply with a length prefix: '||0:id[status]length' and CR LF, then the raw bytes.
     * For example, id 3, a 1024-byte JPEG and a status value of 0 give '||0:3[0]1024\r\n' followed
     * by the 1024 bytes. The id part is written even when it is negative.
     */
    private void writeReply(int requestId, DmccResponseStatus status, byte[] raw) {
        String header = "||0:" + requestId + "[" + status.getValue() + "]" + raw.length + "\r\n";
        if (header != null) {
            byte[] rawResult = header.getBytes(Charset.forName("US-ASCII"));
            synchronized (outputLock) {
                outputLock.notify();
            }
            synchronized (outputBuffer) {
                try {
                    outputBuffer.write(rawResult);
                } catch (Exception ex) {
                }
            }
        }
        synchronized (outputLock) {
            outputLock.notify();
        }
        synchronized (outputBuffer) {
            try {
                outputBuffer.write(raw);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Frames a result according to outputFormat and useRequestIds. With rawImage set (XML,
     * statistics, images, SVG), a header carrying the byte length comes before those bytes, and
     * the text in systemResult is not sent. Without it, the escaped read string is sent with its
     * header.
     */
    private void writeResult(DmccResponseStatus status, String systemResult, byte[] rawImage, int sequenceNumber) {
        String lineEnd = "\r\n";
        // The text ends at the first CR LF, so line breaks between codes and backslashes are
        // escaped as DMCC text payloads are (the parser unescapes them).
        systemResult = systemResult.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
        systemResult += lineEnd;

        if (rawImage != null) {
            int statusValue = status.getValue();
            int length = rawImage.length;
            String idPart = (useRequestIds > 0) ? "::" + String.valueOf(sequenceNumber) : "";
            String messageHeader;
            // Format 0 sends the payload with no header at all.
            if (outputFormat == 0) {
                messageHeader = null;
            } else if (outputFormat == 2) {
                // For outputFormat 2 the header also carries its own remaining length: a 1024-byte
                // payload with sequence 4 and status value s gives '||::4:6[s]1024\r\n', where 6
                // is the length of '1024\r\n'.
                String extendedIdPart = (useRequestIds > 0) ? "::" + String.valueOf(sequenceNumber) : "::";
                int headerLength = (String.valueOf(length) + lineEnd).getBytes().length;
                messageHeader = "||" + extendedIdPart + ":" + headerLength + "[" + String.valueOf(statusValue) + "]" + String.valueOf(length) + lineEnd;
            } else {
                messageHeader = "||" + idPart + "[" + String.valueOf(statusValue) + "]" + String.valueOf(length) + lineEnd;
            }
            if (messageHeader != null) {
                byte[] rawHeader = messageHeader.getBytes(Charset.forName("US-ASCII"));
                synchronized (outputLock) {
                    outputLock.notify();
                }
                synchronized (outputLock) {
                    outputLock.notify();
                }
                try {
                    outputBuffer.write(rawHeader);
                } catch (Exception ex) {
                }
            }
            synchronized (outputLock) {
                outputLock.notify();
            }
            synchronized (outputLock) {
                outputLock.notify();
            }
            try {
                outputBuffer.write(rawImage);
            } catch (Exception ex) {
            }
        } else {
            // The text is emptied unless index 0 or index 7 is on. A header is still sent when
            // outputFormat is not 0.
            if (!(resultOutputs[0] || resultOutputs[7])) {
                systemResult = "";
            }

            String idPart = (useRequestIds > 0) ? "::" + String.valueOf(sequenceNumber) : "";
            int statusValue = status.getValue();
            // The length counts the trailing CR LF. For text 'AB' at sequence 4 with status value
            // s, format 2 gives '||::4:4[s]AB\r\n' and format 1 gives '||::4[s]AB\r\n'.
            int length = systemResult.getBytes().length;
            if (outputFormat == 2) {
                String extendedIdPart = (useRequestIds > 0) ? "::" + String.valueOf(sequenceNumber) : "::";
                systemResult = "||" + extendedIdPart + ":" + String.valueOf(length) + "[" + String.valueOf(statusValue) + "]" + systemResult;
            } else if (outputFormat != 0) {
                systemResult = "||" + idPart + "[" + String.valueOf(statusValue) + "]" + systemResult;
            }

            byte[] rawData = systemResult.getBytes(Charset.forName("US-ASCII"));
            synchronized (outputLock) {
                outputLock.notify();
            }
            try {
                outputBuffer.write(rawData);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (previewController != null) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    stopScanning();
                    if (previewController != null) {
                        previewController.clearViews();
                    }
                    cameraSession.close();

                }
            });
        }
    }

    /**
     * Drops all queued output and wakes the reader. The camera and controller are released on the
     * main thread, and scanning and the flash stop. Finally readOffset becomes -1, so readRaw
     * returns -1 until beginConnect sets it back to 0.
     */
    @Override
    protected void closeTransport() {
        synchronized (outputBuffer) {
            readOffset = 0;
            outputBuffer.reset();
        }
        synchronized (outputLock) {
            outputLock.notify();
        }

        if (previewController != null) {
            // previewController becomes null only when this runnable runs, so code that runs
            // before then still finds the controller.
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    stopScanning();
                    if (previewController != null) {
                        previewController.clearViews();
                    }
                    if (context instanceof Activity) {
                        ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(CameraConnector.this);
                    }
                    cameraSession.close();
                    previewController = null;

                }
            });
        }

        if (keyListenerEnabled) {
            removeKeyListener();
        }
        applyFlash(false);
        try {
            handler.removeCallbacks(stopRunnable);
        } catch (Exception ex) {
        }
        try {
            if (triggerButton != null) {
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        triggerButton.setSelected(false);
                    }
                });
            }
        } catch (Exception ex) {
        }
        previewing = false;
        started = false;
        synchronized (outputBuffer) {
            // -1 is the closed marker that readRaw checks under the same lock. It is set after the
            // other teardown steps.
            readOffset = -1;
        }
        synchronized (outputLock) {
            outputLock.notify();
        }
    }

    boolean isContinuous() {
        // True for the passive-aimer camera mode or when dialogTrigger is set. startPreview uses
        // it to switch the flash on with the preview.
        return cameraType == CameraMode.PASSIVE_AIMER || dialogTrigger;
    }

    /**
     * previewPoint is stored as shown on screen, so in portrait the camera's width and height are
     * swapped. If the camera reports no size, HD is assumed.
     */
    void updateResolution(Display display) {
        previewPoint = cameraSession.getPreviewSize();
        // Rotations 0 and 180 count as portrait, and a null display counts as landscape.
        boolean isPortrait = (display != null) && ((display.getRotation() == Surface.ROTATION_0) || (Surface.ROTATION_180 == display.getRotation()));
        if (previewPoint == null) {
            previewPoint = isPortrait ? CameraPreviewResolution.HD.toRotatedPoint() : CameraPreviewResolution.HD.toPoint();

        } else if (isPortrait) {
            // For example, a camera size of 1920x1080 is stored as 1080x1920 in portrait.
            previewPoint = new Point(previewPoint.y, previewPoint.x);
        }
    }

    /**
     * The argument decides the flash state. The change is posted to the main looper 1 ms later.
     */
    void applyFlash(final boolean on) {
        // A handler on the main looper is made for each call, so this method can be called from
        // any thread. The controller is looked up only when the runnable runs, so a controller
        // that has been removed by then is skipped.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                if (previewController != null) {
                    previewController.setFlash(on);
                }
            }
        };
        mainHandler.postDelayed(myRunnable, 1);
    }

    /**
     * Clears the running flags, turns the flash off, cancels the timeout and deselects the trigger
     * button on the main thread. Only when a controller exists is the controller stopped and any
     * dialog dismissed. The dialog's dismiss listener then calls completeScan, which returns at
     * once while started and previewing are both false.
     */
    void stopScanning() {
        previewing = false;
        started = false;

        applyFlash(false);
        try {
            handler.removeCallbacks(stopRunnable);
        } catch (Exception ex) {
        }
        try {
            if (triggerButton != null) {
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        triggerButton.setSelected(false);
                    }
                });
            }
        } catch (Exception e) {
        }

        if (previewController != null) {
            displayState = State.STOPPED;
            previewController.stop();
            if (dialog != null) {
                dialog.dismiss();
            }

        }
    }

    /**
     * Does nothing when idle. In batch mode with numberOfCodes > 1, the items gathered so far are
     * reported. In every other case the scan counts as a bad read and empty results are sent, even
     * if some items were already decoded. Counters are reset at the end.
     */
    void completeScan() {
        if (!started && !previewing) {
            return;
        }
        stopScanning();
        // A partial set is reported only in batch mode with numberOfCodes above 1, using the same
        // outputs as a complete set in handleResults. Its image records were already built as each
        // frame arrived.
        if ((numberOfCodes > 1) && batchMode && (decodedItems != null) && (decodedItems.size() > 0)) {
            if (decodedItems.size() > 1) {
                // A set with several codes takes one more sequence number, as handleResults does
                // for complete sets.
                sequenceNumber += 1;
            }

            if (resultOutputs[1])
                buildXmlResult(decodedItems, sequenceNumber);
            if (resultOutputs[2])
                sendStatistics(sequenceNumber);
            if (resultOutputs[0] || resultOutputs[7]) {

                String results = "";

                for (int i = 0; i < decodedItems.size(); i++) {
                    results += decodedItems.get(i).getResult().text + ((i < decodedItems.size() - 1) ? "\r\n" : "");
                }

                writeResult(DmccResponseStatus.READ_STRING, results, null, sequenceNumber);
            }

            if (imageRecords != null && (resultOutputs[3] || resultOutputs[4])) {
                for (ImageRecord record : imageRecords) {
                    if (resultOutputs[3]) {
                        // Each stored record is sent under the id of the frame it came from, not
                        // under the set's sequence number.
                        writeResult(DmccResponseStatus.IMAGE, "", record.getImageData(), record.getId());
                    }
                    if (resultOutputs[4]) {
                        try {
                            writeResult(DmccResponseStatus.IMAGE_GRAPHICS, record.getGraphics(), record.getGraphics().getBytes("US-ASCII"), record.getId());
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }
        } else {
            // A bad read sends every enabled output under the new sequence number. Starting from
            // sequence 9, a timeout sends the read string, image and SVG all tagged 10.
            badReads++;
            sequenceNumber++;

            if (resultOutputs[1])
                buildXmlResult(null, sequenceNumber);
            if (resultOutputs[2])
                sendStatistics(sequenceNumber);

            if (resultOutputs[0] || resultOutputs[7]) {
                writeResult(DmccResponseStatus.READ_STRING, "", null, sequenceNumber);
            }
            if (resultOutputs[3]) {
                // encodeResultImage with null uses the live preview frame and can wait up to 5 s
                // for it.
                writeResult(DmccResponseStatus.IMAGE, "", encodeResultImage(null, false), sequenceNumber);
            }
            if (resultOutputs[4]) {
                // With no results, only the crop outline and region guides are drawn, at container
                // size. Without a container, the empty svg element is sent.
                String svgOverlay = buildSvgOverlay(null, sequenceNumber, false);
                try {
                    writeResult(DmccResponseStatus.IMAGE_GRAPHICS, svgOverlay, svgOverlay.getBytes("US-ASCII"), sequenceNumber);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        // Clears counters and lists in both cases, so the next scan starts a new set.
        resetCounters();
    }

    /**
     * Adds one decode to the running set until numberOfCodes is reached, then reports the set.
     * Results beyond the remaining room are dropped first: with numberOfCodes 3 and 2 already
     * decoded, only 1 of 2 new results is kept.
     */
    void handleResults(ArrayList<BarcodeScanner.MWResult> results, int decodeTime) {

        if (decodedItems == null) {
            decodedItems = new ArrayList<BarcodeResultHolder>();
        }
        if (imageRecords == null) {
            imageRecords = new ArrayList<ImageRecord>();
        }
        ImageRecord record;

        //filter out results above the maximum number of recognized barcodes
        while (decodedCount + results.size() > numberOfCodes) {
            // Removes entries from the end, so the earliest entries in the caller's list survive.
            // The list passed in is changed in place.
            results.remove(results.size() - 1);
        }


        // Walks backward, so removals keep lower indices valid. A result is kept when its group
        // has room and it is not a duplicate, and otherwise it falls through to the removal. Only
        // the most recent same-group item with equal text counts: with duplicateWindow 2 and 5
        // items gathered, a match at index 3 is dropped, and a match at index 2 is kept.
        if (numberOfCodes > 1) {

            //filter out results above the maximum number of recognized barcodes of certain type
            for (int i = results.size() - 1; i >= 0; i--) {
                boolean duplicate = false;
                if (toSymbologyGroup(results.get(i).type) == CommandBase.SymbologyGroup.DATA_MATRIX) {
                    if (dataMatrixCount < maxCodes1) {
                        if (duplicateWindow > 0)
                            for (int j = decodedItems.size() - 1; j >= 0; j--) {
                                if (decodedItems.get(j).getSymbologyGroup() == CommandBase.SymbologyGroup.DATA_MATRIX && decodedItems.get(j).getResult().text.equals(results.get(i).text)) {
                                    duplicate = decodedItems.size() - j <= duplicateWindow;
                                    break;
                                }
                            }
                        if (!duplicate) {
                            dataMatrixCount += 1;
                            continue;
                        }
                    }
                } else if (toSymbologyGroup(results.get(i).type) == CommandBase.SymbologyGroup.DOT_CODE) {
                    if (dotCodeCount < maxCodes5) {
                        if (duplicateWindow > 0) {
                            for (int j = decodedItems.size() - 1; j >= 0; j--) {
                                if (decodedItems.get(j).getSymbologyGroup() == CommandBase.SymbologyGroup.DOT_CODE && decodedItems.get(j).getResult().text.equals(results.get(i).text)) {
                                    duplicate = decodedItems.size() - j <= duplicateWindow;
                                    break;
                                }
                            }
                        }
                        if (!duplicate) {
                            dotCodeCount += 1;
                            continue;
                        }
                    }
                } else if (toSymbologyGroup(results.get(i).type) == CommandBase.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                    if (qrAztecCount < maxCodes2) {
                        if (duplicateWindow > 0) {
                            for (int j = decodedItems.size() - 1; j >= 0; j--) {
                                if (decodedItems.get(j).getSymbologyGroup() == CommandBase.SymbologyGroup.QR_MAXI_AZTEC_CODE && decodedItems.get(j).getResult().text.equals(results.get(i).text)) {
                                    duplicate = decodedItems.size() - j <= duplicateWindow;
                                    break;
                                }
                            }
                        }
                        if (!duplicate) {
                            qrAztecCount += 1;
                            continue;
                        }
                    }
                } else {
                    if (oneDCount < maxCodes3) {
                        if (duplicateWindow > 0) {
                            for (int j = decodedItems.size() - 1; j >= 0; j--) {
                                if (decodedItems.get(j).getSymbologyGroup() == CommandBase.SymbologyGroup.ONED_STACKED_POSTAL && decodedItems.get(j).getResult().text.equals(results.get(i).text)) {
                                    duplicate = decodedItems.size() - j <= duplicateWindow;
                                    break;
                                }
                            }
                        }
                        if (!duplicate) {
                            oneDCount += 1;
                            continue;
                        }
                    }
                }
                results.remove(i);
            }
        }

        // Nothing is left, so there is no beep or report, and scanning goes on.
        if (results.size() == 0) {
            scanState = State.PREVIEW;
            return;
        }

        if (results.size() > 1 && previewController != null) {
            // Several results are sorted by BarcodeLocationComparator for the result rotation
            // before ids and outlines are assigned.
            Collections.sort(results, new BarcodeLocationComparator(previewController.resultRotation));
        }

        PointF[] locationArray = new PointF[results.size() * 4];

        for (int i = 0; i < results.size(); i++) {
            locationArray[i * 4] = results.get(i).locationPoints.p1;
            locationArray[i * 4 + 1] = results.get(i).locationPoints.p2;
            locationArray[i * 4 + 2] = results.get(i).locationPoints.p3;
            locationArray[i * 4 + 3] = results.get(i).locationPoints.p4;
        }
        if (results.size() > 0 && cameraSession.getPreviewSize() != null && previewController != null) {
            // Outlines are drawn in the first result's image coordinates, and only when the camera
            // reports a preview size and a controller exists.
            overlay.showLocations(locationArray, results.get(0).imageWidth, results.get(0).imageHeight);

        }
        // Any exception from creating or playing tones is ignored, and result handling goes on.
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            int i = 0;
            while (i < beepCount) {
                switch (beepType) {
                    case 0:
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                        break;
                    case 1:
                        toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 90);
                        break;
                    case 2:
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                        break;
                }
                i++;
            }
        } catch (Exception e) {
        }

        // scanMode 5 never vibrates, nor does cameraType 1 (readSettings clears vibrateEnabled).
        if (vibrateOnRead && vibrateEnabled && scanMode != 5) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            if (v != null) {
                v.vibrate(200);
            }
        }

        decodedCount += results.size();

        // The set is complete. Continuous mode releases the trigger and scanMode 5 restarts the
        // timeout. Other modes stop scanning. The no-argument Handler binds to the calling
        // thread's looper, so the delayed stops run only after this call, and its reports below,
        // have finished.
        if (decodedCount == numberOfCodes) {
            if (continuousMode) {
                final Handler trackSettleDelayHandler = new Handler();
                trackSettleDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTriggerState(false);
                    }
                }, 10);
            } else {
                if (scanMode == 5) {
                    try {
                        handler.removeCallbacks(stopRunnable);
                    } catch (Exception e) {
                    }

                    if (timeoutMs > 0) {
                        handler.postDelayed(stopRunnable, timeoutMs);
                    }

                    if (previewController != null) {
                        previewController.showProgress(timeoutMs);
                    }

                } else {
                    final Handler stopScanDelayHandler = new Handler();
                    stopScanDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopScanning();
                        }
                    }, 10);
                }
            }
        }

        // Counts frames, not codes: a three-code set read over three frames adds 3 to goodReads.
        goodReads++;
        // Every code in this frame gets the sequence after adding the frame's count. Starting from
        // 10, two codes both get 12.
        sequenceNumber += results.size();

        for (int i = 0; i < results.size(); i++) {
            BarcodeResultHolder item = new BarcodeResultHolder(sequenceNumber, results.get(i), decodeTime);
            item.setSymbologyGroup(toSymbologyGroup(results.get(i).type));
            decodedItems.add(item);
        }
        // One record per frame, built from the frame of the last kept result. The set is written
        // out when it completes.
        if (resultOutputs[3] || resultOutputs[4]) {
            record = new ImageRecord();
            currentRecord = record;
            record.setId(sequenceNumber);
            currentRecord.setImageData((resultOutputs[3]) ? encodeResultImage(results.get(results.size() - 1), false) : null);
            currentRecord.setGraphics(resultOutputs[4] ? buildSvgOverlay(results, sequenceNumber, false) : "");
            imageRecords.add(currentRecord);
        }
        // Reports the whole set, as completeScan does in batch mode, then clears it. Outside
        // scanMode 5, or in continuous mode, the method returns here and leaves scanState
        // unchanged.
        if (decodedCount == numberOfCodes) {
            if (decodedItems.size() > 1) {
                sequenceNumber += 1;
            }
            if (resultOutputs[1])
                buildXmlResult(decodedItems, sequenceNumber);
            if (resultOutputs[2])
                sendStatistics(sequenceNumber);
            if (resultOutputs[0] || resultOutputs[7]) {

                String results_ = "";

                for (int i = 0; i < decodedItems.size(); i++) {
                    results_ += decodedItems.get(i).getResult().text + ((i < decodedItems.size() - 1) ? "\r\n" : "");
                }

                writeResult(DmccResponseStatus.READ_STRING, results_, null, sequenceNumber);
            }

            if (resultOutputs[3] || resultOutputs[4]) {
                for (ImageRecord imageRecord : imageRecords) {
                    if (resultOutputs[3]) {
                        writeResult(DmccResponseStatus.IMAGE, "", imageRecord.getImageData(), imageRecord.getId());
                    }
                    if (resultOutputs[4]) {
                        try {
                            writeResult(DmccResponseStatus.IMAGE_GRAPHICS, imageRecord.getGraphics(), imageRecord.getGraphics().getBytes("US-ASCII"), imageRecord.getId());
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }

            resetCounters();

            if (scanMode != 5 || continuousMode)
                return;
        }

        // Back to PREVIEW so further frames are taken. This is reached for partial sets, and for
        // complete sets in scanMode 5 when continuous mode is off.
        scanState = State.PREVIEW;
    }

    /**
     * Treats one frame as a complete set: counters are cleared before and after, and results are
     * reported at once. The frame is a good read when it holds exactly numberOfCodes codes or batch
     * mode is on. Otherwise it is a bad read with an empty image record.
     */
    void handleResultsBatch(ArrayList<BarcodeScanner.MWResult> results, int decodeTime) {

        // Clears any set left from earlier frames, because each frame is reported on its own.
        resetCounters();
        ImageRecord record;

        //filter out results above the maximum number of recognized barcodes
        while (results.size() > numberOfCodes) {
            // Trimmed from the end, so the first numberOfCodes results are the ones kept.
            results.remove(results.size() - 1);
        }


        // DotCode is counted together with QR/Aztec here. Groups over their limit then shed
        // results from the end until they are back at the limit: with maxCodes3 = 2 and four 1D,
        // the last two go. The loop stops at index 1, so the first result is always kept.
        // Duplicates are looked for among earlier results in the same frame, within
        // duplicateWindow positions.
        if (numberOfCodes > 1) {
            for (BarcodeScanner.MWResult result : results) {
                if (toSymbologyGroup(result.type) == CommandBase.SymbologyGroup.DATA_MATRIX)
                    dataMatrixCount += 1;
                else if (toSymbologyGroup(result.type) == CommandBase.SymbologyGroup.DOT_CODE || toSymbologyGroup(result.type) == CommandBase.SymbologyGroup.QR_MAXI_AZTEC_CODE)
                    qrAztecCount += 1;
                else
                    oneDCount += 1;
            }
            //filter out results above the maximum number of recognized barcodes of certain type
            for (int i = results.size() - 1; i > 0; i--) {
                boolean duplicate = false;
                if (toSymbologyGroup(results.get(i).type) == CommandBase.SymbologyGroup.DATA_MATRIX) {

                    if (dataMatrixCount > maxCodes1) {
                        duplicate = true;
                    } else if (duplicateWindow > 0) {
                        // Example: a result at index 4 whose text matches the same-group result at
                        // index 2 is 2 positions away, so it is dropped when duplicateWindow is 2
                        // or more.
                        for (int j = i - 1; j >= 0; j--) {
                            if (toSymbologyGroup(results.get(j).type) == CommandBase.SymbologyGroup.DATA_MATRIX
                                    && results.get(j).text.equals(results.get(i).text)) {
                                duplicate = i - j <= duplicateWindow;
                                break;
                            }
                        }
                    }
                    if (duplicate) {
                        results.remove(i);
                        dataMatrixCount--;
                    }
                } else if (toSymbologyGroup(results.get(i).type) == CommandBase.SymbologyGroup.DOT_CODE) {
                    if (dotCodeCount > maxCodes5) {
                        duplicate = true;
                    } else if (duplicateWindow > 0) {
                        for (int j = i - 1; j >= 0; j--) {
                            if (toSymbologyGroup(results.get(j).type) == CommandBase.SymbologyGroup.DOT_CODE && results.get(j).text.equals(results.get(i).text)) {
                                duplicate = i - j <= duplicateWindow;
                                break;
                            }
                        }
                    }
                    if (duplicate) {
                        results.remove(i);
                        dotCodeCount--;
                    }
                } else if (toSymbologyGroup(results.get(i).type) == CommandBase.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                    if (qrAztecCount > maxCodes2) {
                        duplicate = true;
                    } else if (duplicateWindow > 0) {
                        for (int j = i - 1; j >= 0; j--) {
                            if (toSymbologyGroup(results.get(j).type) == CommandBase.SymbologyGroup.QR_MAXI_AZTEC_CODE && results.get(j).text.equals(results.get(i).text)) {
                                duplicate = i - j <= duplicateWindow;
                                break;
                            }
                        }
                    }
                    if (duplicate) {
                        results.remove(i);
                        qrAztecCount--;
                    }
                } else {
                    if (oneDCount > maxCodes3) {
                        duplicate = true;
                    } else if (duplicateWindow > 0) {
                        for (int j = i - 1; j >= 0; j--) {
                            if (toSymbologyGroup(results.get(j).type) == CommandBase.SymbologyGroup.ONED_STACKED_POSTAL && results.get(j).text.equals(results.get(i).text)) {
                                duplicate = i - j <= duplicateWindow;
                                break;
                            }
                        }
                    }
                    if (duplicate) {
                        results.remove(i);
                        oneDCount--;
                    }
                }

            }
        }

        // A frame is a good read when it holds exactly numberOfCodes results, or any results in
        // batch mode. With numberOfCodes 3 and two results outside batch mode, the frame is a bad
        // read and its results are discarded.
        if (results.size() > 0 && (results.size() == numberOfCodes || batchMode)) {
            goodReads++;

            sequenceNumber += results.size();
            for (int i = 0; i < results.size(); i++) {
                // Every code in the frame gets the frame's sequence number. Here the group is not
                // recorded, because only handleResults compares groups across items.
                BarcodeResultHolder item = new BarcodeResultHolder(sequenceNumber, results.get(i), decodeTime);
                decodedItems.add(item);
            }
            if (resultOutputs[3] || resultOutputs[4]) {
                record = new ImageRecord();
                currentRecord = record;
                record.setId(sequenceNumber);
                // The image comes from the first result's frame and is left unrotated (batchMode
                // true), matching the SVG coordinates built in batch mode.
                currentRecord.setImageData((resultOutputs[3]) ? encodeResultImage(results.get(0), true) : null);
                currentRecord.setGraphics(resultOutputs[4] ? buildSvgOverlay(results, sequenceNumber, true) : "");
                imageRecords.add(currentRecord);

            }

            if (decodedItems.size() > 1) {
                sequenceNumber += 1;
            }
        } else {
            badReads++;
            // A bad read takes one sequence number. Its image record uses the live preview frame.
            sequenceNumber++;
            if (resultOutputs[3] || resultOutputs[4]) {
                record = new ImageRecord();
                currentRecord = record;
                record.setId(sequenceNumber);
                currentRecord.setImageData((resultOutputs[3]) ? encodeResultImage(null, true) : null);
                currentRecord.setGraphics(resultOutputs[4] ? buildSvgOverlay(null, sequenceNumber, true) : "");
                imageRecords.add(currentRecord);
            }
        }

        // Outputs are sent for good and bad reads alike. After a bad read decodedItems is empty,
        // so the XML says BAD READ and the read string is empty.
        if (resultOutputs[1])
            buildXmlResult(decodedItems, sequenceNumber);
        if (resultOutputs[2])
            sendStatistics(sequenceNumber);

        if (resultOutputs[0] || resultOutputs[7]) {

            String results_ = "";

            for (int i = 0; i < decodedItems.size(); i++) {
                results_ += decodedItems.get(i).getResult().text + ((i < decodedItems.size() - 1) ? "\r\n" : "");
            }

            writeResult(DmccResponseStatus.READ_STRING, results_, null, sequenceNumber);
        }
        if (resultOutputs[3] || resultOutputs[4]) {
            for (ImageRecord imageRecord : imageRecords) {
                if (resultOutputs[3]) {
                    writeResult(DmccResponseStatus.IMAGE, "", imageRecord.getImageData(), imageRecord.getId());
                }
                if (resultOutputs[4]) {
                    try {
                        writeResult(DmccResponseStatus.IMAGE_GRAPHICS, imageRecord.getGraphics(), imageRecord.getGraphics().getBytes("US-ASCII"), imageRecord.getId());
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        }
        // Cleared again so nothing from this frame carries over to handleResults or completeScan.
        resetCounters();

    }

    /**
     * Asks the camera once, since -1 means unknown, then clamps both zoom levels. With maxZoom
     * 200, zoomLow 150 stays and zoomHigh 300 becomes 200. If the camera still reports -1, nothing
     * is clamped and the next call asks again.
     */
    void updateZoomLimits() {

        if (maxZoom == -1) {
            maxZoom = cameraSession.getMaxZoom();
        }
        if (maxZoom != -1) {
            zoomHigh = maxZoom < zoomHigh ? maxZoom : zoomHigh;
            zoomLow = maxZoom < zoomLow ? maxZoom : zoomLow;
        }
    }

    void notifyPreviewChange() {
        // Applies zoom on the main thread, passing whether scanning has started.
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                if (previewController != null) {
                    previewController.applyZoom(started);
                }
            }
        });
    }

    /**
     * Each write is either commands or an image payload. Text starting with '||' is split at CR
     * LF, and each piece gets CR LF back before handleCommand, so a trailing piece without CR LF
     * is still handled and every command gets its own reply. Anything else is taken as the payload
     * announced by IMAGE.LOAD.
     */
    @Override
    protected void writeRaw(byte[] buffer, int offset, int length) {
        String rawCommand;
        try {
            rawCommand = new String(buffer, offset, length, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            rawCommand = "";
        }
        if (rawCommand.startsWith("||")) {
            if (!rawCommand.contains("\r\n")) {
                handleCommand(rawCommand + "\r\n");
            } else {
                String[] commands = rawCommand.split("\r\n");
                for (int i = 0; i < commands.length; i++) {
                    handleCommand(commands[i] + "\r\n");
                }
            }
        } else {
            int requestId = imageRequestId;
            // A payload with no IMAGE.LOAD before it finds imageSize -1 and is refused with no id
            // part.
            byte[] rawResult = buildReply(requestId, lastStatus, "");
            if (lastStatus == DmccResponseStatus.NO_ERROR) {
                // The whole buffer length is compared, and the whole buffer is decoded. With
                // IMAGE.LOAD 5000, only a 5000-byte buffer is accepted.
                if ((imageSize == -1) || (imageSize != buffer.length)) {
                    rawResult = buildReply(requestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                } else {
                    rawResult = buildReply(requestId, DmccResponseStatus.NO_ERROR, "");
                    decodeLoadedImage(buffer);
                }
            }
            // The pending load is cleared whatever the outcome, so each IMAGE.LOAD covers one
            // payload write.
            imageSize = -1;
            imageRequestId = -1;
            lastStatus = DmccResponseStatus.NO_ERROR;

            writeBytes(rawResult);
        }
    }

    /**
     * Blocks until bytes are queued, waiting up to timeout ms at a time (10 when the given timeout
     * is 0 or less) and waking early on an outputLock notify. It returns the number of bytes
     * copied, 0 only for maxCount 0, and -1 after closeTransport or on any exception, interruption
     * included. The timeout limits each wait, not the whole call.
     */
    @Override
    protected int readRaw(byte[] buffer, int offset, int maxCount, int timeout) {
        if (maxCount == 0) {
            return 0;
        }
        if (timeout <= 0) {
            timeout = 10;
        }
        for (; ; ) {
            try {
                int result;
                synchronized (outputBuffer) {
                    if (readOffset != -1) {
                        result = readBuffered(buffer, offset, maxCount);
                        if (result > 0) {
                            log("MXConnectServiceConnector.readImpl", "ReadLen " + result);
                            return result;
                        }
                    } else {
                        return -1;
                    }
                }
                synchronized (outputLock) {
                    // The wait happens outside the outputBuffer lock, so writers can add bytes in
                    // the meantime.
                    outputLock.wait(timeout);
                }
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Copies up to maxCount unread bytes from a snapshot of outputBuffer, and the caller must hold
     * its lock. Once everything has been read, the buffer is reset and readOffset returns to 0.
     * Example: with 100 bytes queued and maxCount 64, the first call returns 64, and the second
     * returns 36 and resets. An empty buffer returns 0.
     */
    private int readBuffered(byte[] buffer, int offset, int maxCount) {
        int read, toRead;
        byte[] rawData = outputBuffer.toByteArray();
        if (readOffset + maxCount > rawData.length) {
            toRead = rawData.length - readOffset;
        } else {
            toRead = maxCount;
        }
        System.arraycopy(rawData, readOffset, buffer, offset, toRead);
        read = toRead;
        readOffset += toRead;
        if (readOffset >= rawData.length) {
            outputBuffer.reset();
            readOffset = 0;
        }
        return read;
    }
}
