/*
 * Runs a Camera2 camera behind a TextureView. open picks a camera and a YUV output size, opens the
 * device on a background handler thread, and once the device opens it builds one capture session
 * that feeds both the TextureView surface and an ImageReader. Zoom crop, torch, exposure
 * compensation, AE metering and focus triggers are all written into the one shared
 * previewRequestBuilder, which is rebuilt and sent to the session while previewing. The reader
 * listener copies each frame's Y plane, row by row and without stride padding, into frameBuffer
 * and posts it to the handler given to setFrameHandler. A one-permit semaphore orders opening
 * against closing, and a Timer sends periodic focus cancels whose results start single auto-focus
 * runs.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 API camera-preview implementation.
 */
public class Camera2Preview extends CameraPreview {

    private final CameraManager cameraManager;
    /**
     * Single permit: open takes it before openCamera, and whichever device state callback fires
     * gives it back (or open does, if openCamera throws). close holds it during teardown, so it
     * waits until any pending open has reached a callback.
     */
    private final Semaphore cameraLock = new Semaphore(1);
    private TextureView textureView;
    /**
     * Set from the size chosen by setUpCameraOutputs; it stays 0 until then, which makes
     * getPreviewSize return null.
     */
    private int previewWidth;
    private int previewHeight;
    private String cameraId;
    /**
     * Holds exactly previewWidth * previewHeight luma bytes and is allocated in open. The same
     * array is refilled for every frame and sent in every message, so a receiver's data is
     * overwritten by the next frame.
     */
    private byte[] frameBuffer = null;
    /**
     * Target and message code for frame messages; frames are copied but not posted while the
     * handler is null.
     */
    private Handler frameHandler = null;
    private int frameWhat = 0;

    /**
     * Device callbacks, the image listener and the request callbacks are dispatched on this
     * thread. A non-null backgroundHandler also serves as the flag that the thread is running.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Shared mutable request. Every setter changes it and rebuilds from it, so settings add up
     * across calls: a zoom crop stays in place when the torch is toggled, for example.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest previewRequest;
    private Size previewSize;
    private boolean flashSupported;
    /**
     * Largest digital zoom ratio reported by the camera; getMaxZoom reports it scaled by 100.
     */
    private float maxZoom;
    private Surface previewSurface;
    private ImageReader imageReader;
    /**
     * Compensation bounds, in steps, filled by getExposureRange. While either bound is 0,
     * setExposureCompensation only stores the value.
     */
    private float minExposure = 0f;
    private float maxExposure = 0f;
    /**
     * Crop region of the template request, captured once per instance and restored when the zoom
     * value is 100.
     */
    private Rect defaultCropRegion = null;
    /**
     * Set when a single focus run starts and cleared at its first result that is no longer
     * scanning, so continuous focus is restored only once per run.
     */
    private boolean focusPending = true;
    /**
     * Created on the first open and reused on later opens, so it keeps the listener parameter of
     * that first call.
     */
    private CameraDevice.StateCallback deviceCallback;

    public Camera2Preview(WindowManager windowManager, Resources resources, CameraManager manager) {
        super(windowManager, resources);
        cameraManager = manager;
    }

    /**
     * Configures the necessary transformation matrix to apply to the TextureView
     * based on the {@code viewWidth} and {@code viewHeight}.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        // Does nothing until open has set the view and setUpCameraOutputs has chosen a size.
        if (textureView == null || previewSize == null) {
            return;
        }

        final int rotation = windowManager.getDefaultDisplay().getRotation();
        final Matrix matrix = new Matrix();
        final RectF viewRect;
        final RectF bufferRect;
        final float centerX;
        final float centerY;

        viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped, so the buffer rectangle is measured in the view's rotated
        // frame.
        bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        centerX = viewRect.centerX();
        centerY = viewRect.centerY();

        // Example: a 1920x1080 view with a 1280x720 preview gives scale max(1080/720, 1920/1280) =
        // 1.5, so the image covers the view. ROTATION_90 (1) rotates by 90*(1-2) = -90 degrees and
        // ROTATION_270 (3) by +90. ROTATION_0 keeps the identity matrix.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            final float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Returns an empty string for any code not listed.
     */
    private String cameraErrorMessage(int error) {
        String msg = "";
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                msg = "Camera device has encountered a fatal error";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                msg = "Camera device could not be opened due to a device policy";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                msg = "Camera is already in use";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                msg = "Camera service has encountered a fatal error";
                break;
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                msg = "Camera device could not be opened because there are too many other open camera devices";
                break;
        }
        return msg;
    }

    /**
     * Repeated calls reuse the running thread, so only one is ever started while the handler is
     * set.
     */
    private void startBackgroundThread() {
        if (backgroundHandler != null) {
            return;
        }
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Picks the camera to use and sets up the image reader for its preview frames.
     */
    private void setUpCameraOutputs() {
        // Takes the first camera that passes the facing filter and has a stream map, then returns.
        // If no camera qualifies, cameraId and the size fields keep their earlier values.
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                // We are interested only in settings for:
                // - the back camera normally or
                // - the front camera in case when we want to use it for scanning
                final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The facing filter applies only when more than one camera exists. A lone camera
                // is used whichever way it faces, and a camera whose facing is unknown is always
                // accepted.
                if (facing != null && cameraManager.getCameraIdList().length > 1) {
                    if (facing == CameraCharacteristics.LENS_FACING_BACK && useFrontCamera) continue;
                    if (facing == CameraCharacteristics.LENS_FACING_FRONT && !useFrontCamera) continue;
                }

                final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // Started here because the reader listener below is bound to backgroundHandler.
                startBackgroundThread();

                // Use the display size in landscape orientation.
                Point displaySize = new Point();
                windowManager.getDefaultDisplay().getSize(displaySize);

                int width = displaySize.x;
                int height = displaySize.y;
                // Forces landscape: a 1080x2340 display becomes 2340x1080 before the sizes are
                // compared.
                if (width < height) {
                    int tmp_var = width;
                    width = height;
                    height = tmp_var;
                }

                //noinspection ConstantConditions
                this.previewSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.YUV_420_888), width, height);
                previewWidth = previewSize.getWidth();
                previewHeight = previewSize.getHeight();
                // The reader shares the preview size, which is what lets open size frameBuffer
                // from previewWidth and previewHeight.
                imageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 2);
                imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);

                Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                flashSupported = (available != null && available);

                // Unboxing an absent value throws a NullPointerException. That exception, and any
                // other in this loop, is reported below as Camera2 being unsupported.
                maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                this.cameraId = cameraId;
                return;
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            // Wraps the message and the original cause, not the caught exception itself.
            throw new RuntimeException(e.getMessage(), e.getCause());
        } catch (NullPointerException e) {
            throw new RuntimeException("Camera2API is used but not supported on the device");
        }
    }

    /**
     * Given {@code sizes} of supported resolutions, choose the one matching the requested
     * resolution, or else the one whose aspect ratio is close to the display's or the
     * resolution's and whose area is closest to the resolution's.
     *
     * @param sizes         Camera supported output sizes
     * @param viewWidth     The longer side of the display
     * @param viewHeight    The shorter side of the display
     */
    private Size chooseOptimalSize(Size[] sizes, int viewWidth, int viewHeight) {
        //noinspection ConstantConditions
        float aspectRatio = (float) viewWidth / viewHeight;
        //noinspection ConstantConditions
        float viewAspectRatio = (float) resolution.getWidth() / resolution.getHeight();
        // Smallest area difference found so far. It starts at MAX_VALUE, so the first option that
        // passes the ratio test is always taken.
        int area = Integer.MAX_VALUE;
        // Returned unchanged if no option passes the ratio test.
        Size result = new Size(resolution.getWidth(), resolution.getHeight());

        // Sort by area, ascending
        Arrays.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                return Integer.valueOf(a.getWidth() * a.getHeight()).compareTo(b.getWidth() * b.getHeight());
            }
        });

        for (Size option : sizes) {
            // An exact match with the requested resolution wins at once, before any ratio check.
            if (option.getWidth() == resolution.getWidth() && option.getHeight() == resolution.getHeight()) {
                return option;
            }
            float ratio = (float) option.getWidth() / option.getHeight();
            // An option passes if its ratio is within 0.2 of either ratio. Example: display
            // 2340x1080 (2.17), resolution 1280x720 (1.78) not offered. 640x480 (1.33) fails both.
            // 1024x576 passes with a difference of 331776, and 1920x1080 passes with 1152000, so
            // 1024x576 is chosen.
            if (Math.abs(ratio - aspectRatio) > 0.2f && Math.abs(ratio - viewAspectRatio) > 0.2f) continue;
            int targetArea = Math.abs(option.getWidth() * option.getHeight() - resolution.getWidth() * resolution.getHeight());
            if (targetArea > area) continue;
            area = targetArea;
            result = option;
        }
        return result;
    }

    /**
     * Needs textureView, cameraDevice, imageReader and previewSize to be set, which open and
     * onOpened arrange in that order.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            assert texture != null;

            // We configure the size of default buffer to be the size of camera preview we want.
            //noinspection ConstantConditions
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);

            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);
            // With both targets, every repeating frame reaches both the screen and the reader.
            previewRequestBuilder.addTarget(imageReader.getSurface());

            // With a null handler, the session callbacks are delivered on the calling thread's
            // looper.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // The camera is already closed
                            if (cameraDevice == null) {
                                return;
                            }
                            try {
                                captureSession = cameraCaptureSession;

                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

                                // Lowest lower bound among the ranges that reach 30 fps. Example:
                                // [15,15], [7,30], [30,30] give [7,30]. If no range reaches 30,
                                // the request stays [30,30].
                                int floor = 30;
                                for (Range<Integer> rate : cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)) {
                                    if (rate.getUpper() >= 30 && rate.getLower() < floor) {
                                        floor = rate.getLower();
                                    }
                                }
                                Range<Integer> aeRange = new Range<>(floor, 30);
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeRange);

                                // Use rectangle from default CaptureRequest as default crop region
                                if (defaultCropRegion == null) {
                                    // Taken once per instance, from the first session's template.
                                    defaultCropRegion = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                                }

                                // Apply an exposure compensation that was set before the session was configured.
                                if (!Float.isNaN(exposureCompensation)) {
                                    setExposureCompensation(exposureCompensation);
                                }

                                // Finally, we start displaying the camera preview.
                                previewRequest = previewRequestBuilder.build();
                                captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
                            } catch (Exception e) {
                                // Ignored
                            }
                            // Runs after the request is built, so while not previewing the AE
                            // region is only stored in the builder and goes out with the next
                            // rebuild.
                            updateMeteringRegions();
                            notifyOpened();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            // Reported as an error; notifyOpened is not called on this path.
                            notifyError(new RuntimeException("Failed configuring camera"));
                        }
                    },
                    null
            );
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            throw new RuntimeException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Detaches the surfaces from the builder and releases the reader, surface and session, but
     * leaves the device open; close() closes the device. With the builder null, every setter does
     * nothing until a new session is built.
     */
    private void closeCamera() {
        if (previewRequestBuilder != null) {
            if (imageReader != null) {
                final Surface readerSurface = imageReader.getSurface();
                if (readerSurface != null) {
                    previewRequestBuilder.removeTarget(readerSurface);
                }
            }
            if (previewSurface != null) {
                previewRequestBuilder.removeTarget(previewSurface);
            }
            previewRequestBuilder = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Called on every callback, including those where no image is acquired.
            PreviewFrameCallback.updateFrameRate();
            try {
                // acquireLatestImage skips past older queued images to the newest one.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                if (previewing) {
                    // Plane 0 of YUV_420_888 is luma, so only the Y plane is delivered.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    int rowStride = image.getPlanes()[0].getRowStride();
                    int previewWidth = reader.getWidth();
                    int previewHeight = reader.getHeight();
                    // Bytes at the end of each row that do not belong to the image
                    int padding = rowStride - previewWidth;

                    byte[] paddingBuffer = null;
                    if (padding > 0) {
                        paddingBuffer = new byte[padding];
                    }

                    // Copy only the Y plane into the frame buffer
                    for (int row = 0; row < previewHeight; row++) {
                        // Row r lands at r * width. frameBuffer was sized from the same preview
                        // width and height that the reader uses.
                        buffer.get(frameBuffer, row * previewWidth, previewWidth);
                        // The last row may end without trailing padding, so the skip happens only
                        // when enough bytes remain.
                        if (padding > 0 && buffer.remaining() >= padding) {
                            buffer.get(paddingBuffer, 0, padding);
                        }
                    }
                    // Closed before posting, so the reader can reuse the slot while the receiver
                    // reads frameBuffer.
                    image.close();
                    System.gc();
                    if (frameHandler != null) {
                        // arg1 is the width, arg2 the height and obj the shared luma array.
                        frameHandler.obtainMessage(frameWhat, previewWidth, previewHeight, frameBuffer).sendToTarget();
                    }
                } else {
                    image.close();
                    System.gc();
                }
            } catch (Exception e) {
                // Ignored
            }
        }
    };

    /**
     * value is a percentage where 100 means no zoom. Example: a 4000x3000 active array at 200
     * gives a 2000x1500 crop offset by (1000, 750) from the array's corner.
     */
    private void applyZoom(int value) {
        if (previewRequestBuilder == null || captureSession == null) {
            return;
        }
        try {
            Rect activeArraySize = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Rect newZoomRect;
            // 100 restores the template's crop region rather than the full active array.
            if (value == 100) {
                newZoomRect = defaultCropRegion;
            } else {
                int cropWidth = activeArraySize.width() * 100 / value;
                int cropHeight = activeArraySize.height() * 100 / value;
                int x = activeArraySize.left + (activeArraySize.width() - cropWidth) / 2;
                int y = activeArraySize.top + (activeArraySize.height() - cropHeight) / 2;
                newZoomRect = new Rect(x, y, x + cropWidth, y + cropHeight);
            }
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newZoomRect);

            // Puts focus back to continuous, which replaces any single focus run in progress.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            if (previewing) {
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    private void applyFlashMode(boolean isOn) {
        // Cancels the focus timer and any pending focus run first, then restarts the timer after
        // the torch change.
        cancelFocusTimer();
        if (previewRequestBuilder != null && captureSession != null) {
            try {
                // Torch mode keeps the flash lit continuously; it takes effect because the session
                // uses AE mode ON.
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, isOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                if (previewing) {
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                }
            } catch (Exception e) {
                // Ignored
            }
        }
        startAutoFocusTimer();
    }

    private void stopBackgroundThread() {
        if (backgroundHandler == null) {
            return;
        }
        // quitSafely lets messages already due run before the looper stops, and join waits for the
        // thread to end.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            // Do nothing
        }
    }

    /**
     * Attached only to focus requests, so only those results reach handleCaptureResult; errors are
     * dropped.
     */
    private final CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            // Do nothing
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            try {
                handleCaptureResult(request, result);
            } catch (Exception e) {
                // Do nothing
            }
        }
    };

    /**
     * A two-step focus sequence keyed by request tag. A cancel result turns the request into a
     * repeating AUTO run with TRIGGER_START, tagged TAG_FOCUS_SET and carrying the callback. The
     * first SET result that is not ACTIVE_SCAN restores continuous mode with an IDLE trigger and
     * no callback, so the results stop.
     */
    private void handleCaptureResult(CaptureRequest request, TotalCaptureResult result) throws CameraAccessException {
        if (previewRequestBuilder == null || captureSession == null) {
            return;
        }
        if ("TAG_FOCUS_CANCEL".equals(request.getTag())) {
            // After the cancel, start a single auto-focus run
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewRequestBuilder.setTag("TAG_FOCUS_SET");
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Armed for this run, so only one non-scanning result restores continuous mode; later
            // SET results still in flight are ignored.
            focusPending = true;
            if (previewing) {
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, backgroundHandler);
            }
        }
        if ("TAG_FOCUS_SET".equals(request.getTag())) {
            final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (focusPending && afState != CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN) {
                focusPending = false;
                // Go back to continuous focus once the run is no longer scanning
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                previewRequestBuilder.setTag("NONE");
                if (previewing) {
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                }
            }
        }
    }

    @Override
    public Point getPreviewSize() {
        // Returns null until setUpCameraOutputs has chosen a size.
        if (previewWidth > 0 && previewHeight > 0) {
            return new Point(previewWidth, previewHeight);
        }
        return null;
    }

    @Override
    public void updateDisplayOrientation() {
        //noinspection ConstantConditions
        configureTransform(textureView.getWidth(), textureView.getHeight());
    }

    @Override
    @SuppressLint("MissingPermission")
    public void open(TextureView textureView, Listener listener) {
        super.open(textureView, listener);

        // Clears any earlier session and reader before new outputs are made; an already open
        // device stays open.
        closeCamera();

        if (deviceCallback == null) {
            deviceCallback = new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cd) {
                    // Each callback gives back the permit that open took before openCamera.
                    cameraLock.release();
                    cameraDevice = cd;
                    // Lets a later open skip openCamera and only rebuild the session in the else
                    // branch.
                    opened = true;
                    try {
                        createCameraPreviewSession();
                        // The session callback runs on this same thread's looper after onOpened
                        // returns, so the bounds set here are in place when onConfigured reapplies
                        // a stored compensation.
                        getExposureRange();
                    } catch (RuntimeException e) {
                        notifyError(e);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice cd) {
                    cameraLock.release();
                    cd.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice cd, int error) {
                    cameraLock.release();
                    cd.close();
                    cameraDevice = null;

                    // This listener is the parameter of the open call that created the callback.
                    if (listener != null) {
                        String msg = cameraErrorMessage(error);
                        notifyError(new RuntimeException(msg));
                    }
                }
            };
        }

        // Order matters: camera, size and reader must exist before frameBuffer is sized and
        // openCamera is called.
        setUpCameraOutputs();
        this.textureView = textureView;
        //noinspection ConstantConditions
        configureTransform(textureView.getWidth(), this.textureView.getHeight());
        // Luma only: 1280x720 gives 921600 bytes.
        frameBuffer = new byte[previewWidth * previewHeight];
        if (!opened) {
            try {
                // Waits up to 2.5 s for a close or earlier open to give the permit back.
                if (cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    startBackgroundThread();
                    cameraManager.openCamera(cameraId, deviceCallback, backgroundHandler);
                } else {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
            } catch (CameraAccessException | IllegalArgumentException e) {
                // openCamera failed, so no state callback will give the permit back; it is
                // released here.
                cameraLock.release();
                throw new RuntimeException(e.getMessage(), e.getCause());
            } catch (InterruptedException e) {
                // The wait was cut short before a permit was taken, so none is given back.
                throw new RuntimeException("Interrupted while trying to lock camera opening.", e.getCause());
            } catch (SecurityException e) {
                cameraLock.release();
                throw new RuntimeException("Permission exception while trying to lock camera opening.", e.getCause());
            }
        } else {
            // Device already open: only a new session is built, and the permit is not touched.
            createCameraPreviewSession();
            getExposureRange();
        }
    }

    public void updateMeteringRegions() {
        if (cameraDevice == null) {
            return;
        }

        CameraCharacteristics characteristics;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            return;
        } catch (IllegalArgumentException e) {
            return;
        }

        // Needs at least one AE region slot; otherwise nothing is changed.
        boolean isMeteringAreaAEAvailable = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) >= 1;
        if (isMeteringAreaAEAvailable) {
            MeteringRectangle[] meteringAreaAE = new MeteringRectangle[1];
            Rect cropRegion = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // Weight Width & Height by 50%
            float meteringAreaWeight = 0.5f;
            int height = (int) (cropRegion.height() * meteringAreaWeight);
            int width = (int) (cropRegion.width() * meteringAreaWeight);

            // Half side length of the square: 5% of the smaller half dimension
            int length = (int) (Math.min(height, width) * 0.05f);

            // Regions are in active-array coordinates whatever the sensor orientation. Example: a
            // 4000x3000 array gives halves 2000 and 1500 and length 75. That puts a 150x150 square
            // at (1925, 1425), centred on (2000, 1500).
            int x = Math.max(width - length, 0);
            int y = Math.max(height - length, 0);
            // METERING_WEIGHT_MAX is 1000, so the weight is 999.
            int weight = MeteringRectangle.METERING_WEIGHT_MAX - 1;

            meteringAreaAE[0] = new MeteringRectangle(x, y, length * 2, length * 2, weight);

            // The region is computed even without a session; it is only applied once a builder and
            // session exist.
            if (previewRequestBuilder == null || captureSession == null) {
                return;
            }
            try {
                // Stored in the builder even when not previewing, so it goes out with the next
                // rebuild.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringAreaAE);
                if (previewing) {
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                }
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    @Override
    public int getMaxZoom() {
        // The ratio is truncated before scaling: 4.7 gives 400. Before a camera is set up, maxZoom
        // is 0 and the result is -1.
        return maxZoom >= 1 ? ((int) maxZoom) * 100 : -1;
    }

    @Override
    public void setZoom(final int value, boolean immediately) {
        if (immediately) {
            applyZoom(value);
            return;
        }
        // new Handler() binds to the calling thread's Looper. Earlier posts are not cancelled, so
        // every value is applied 150 ms after its call, in order.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applyZoom(value);
            }
        }, 150);
    }

    @Override
    public boolean isTorchSupported() {
        return flashSupported;
    }

    @Override
    public void setTorch(final boolean isOn) {
        // Read when the delayed run fires, so the latest call wins.
        torchRequested = isOn;
        if (isOn) {
            // Turning on waits 100 ms, and is dropped if an off came meanwhile, while turning off
            // is immediate. new Handler() needs a Looper on the calling thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (torchRequested) {
                        applyFlashMode(true);
                    }
                }
            }, 100);
        } else {
            applyFlashMode(false);
        }
    }

    @Override
    public float[] getExposureRange() {
        // Returns null until the device is open.
        if (cameraDevice == null) {
            return null;
        }
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer> compensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Rational compensationStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            float[] result = new float[3];
            result[0] = compensationRange.getLower();
            result[1] = compensationRange.getUpper();
            // The step as a float, for example 1/3 becomes 0.333; the bounds are counts of such
            // steps.
            result[2] = compensationStep.floatValue();

            minExposure = result[0];
            maxExposure = result[1];
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setExposureCompensation(float value) {
        // Stored first, so onConfigured can reapply it to a new session.
        exposureCompensation = value;

        if (cameraDevice == null || minExposure == 0f || maxExposure == 0f) {
            return;
        }

        // Clamped to the bounds, then truncated: with [-12, 12], 20 becomes 12 and 2.7 becomes 2.
        float newValue = value;

        if (value > maxExposure) {
            newValue = maxExposure;
        }

        if (newValue < minExposure) {
            newValue = minExposure;
        }

        try {
            if (previewRequestBuilder == null || captureSession == null) {
                return;
            }
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) newValue);
            if (previewing) {
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    @Override
    public void close() {
        boolean locked = false;
        try {
            // Blocks with no timeout until any pending open has reached a device callback.
            cameraLock.acquire();
            locked = true;
            closeCamera();
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            textureView = null;
        } catch (InterruptedException e) {
            // Do nothing
        } finally {
            // An interrupted wait took no permit, so it gives none back.
            if (locked) {
                cameraLock.release();
            }
        }

        // Done after the permit is given back. NaN stops the next session from reapplying a
        // compensation, and the handler thread stops last.
        opened = false;
        listener = null;
        exposureCompensation = Float.NaN;
        stopBackgroundThread();
    }

    public void startAutoFocusTimer() {
        // 自动对焦开启
        if (focusIntervalMs <= 0) {
            return;
        }
        if (focusTimerScheduled) {
            return;
        }
        // Keeps a second call from starting a second timer.
        focusTimerScheduled = true;
        focusTimer = new Timer();
        // First run after 700 ms, then every focusIntervalMs
        focusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, not the handler thread.
                if (cameraDevice == null) {
                    return;
                }
                triggerAutoFocus(false);
            }
        }, 700, focusIntervalMs);
    }

    public void triggerAutoFocus(boolean cancel) {
        if (previewRequestBuilder == null || captureSession == null) {
            return;
        }
        try {
            // Call a cancel focus
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            previewRequestBuilder.setTag("TAG_FOCUS_CANCEL");
            if (previewing) {
                // Without a callback no new focus run follows the cancel
                captureSession.capture(previewRequestBuilder.build(), (cancel ? null : focusCallback), backgroundHandler);
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    @Override
    public void cancelFocusTimer() {
        // Cancels a pending focus run before the timer is stopped.
        triggerAutoFocus(true);
        super.cancelFocusTimer();
    }

    @Override
    public void startPreview() {
        // Needs a configured session; a second call while previewing does nothing.
        if (previewing || captureSession == null) {
            return;
        }
        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            previewing = true;
            // Periodic focus runs only while previewing.
            startAutoFocusTimer();
        } catch (CameraAccessException | IllegalStateException e) {
            throw new RuntimeException(e.getMessage(), e.getCause());
        }
    }

    @Override
    public void stopPreview() {
        if (previewing) {
            // Called while previewing is still true, because triggerAutoFocus sends its cancel
            // only while previewing.
            cancelFocusTimer();
            previewing = false;
            if (captureSession != null) {
                try {
                    captureSession.stopRepeating();
                } catch (CameraAccessException | IllegalStateException ignore) {
                    // Do nothing
                }
            }
        }
    }

    @Override
    public void setFrameHandler(Handler handler, int what) {
        // May be changed at any time; each frame reads it on the background thread.
        frameHandler = handler;
        frameWhat = what;
    }
}
