/*
 * Runs a camera through the older android.hardware.Camera API. open attaches the camera to a
 * TextureView, lets PreviewSizeSelector choose the size, focus mode and frame rate, restores saved
 * exposure and posts onOpened to the main thread. startPreview begins streaming and focusing.
 * setFrameHandler sends frames to a Handler through PreviewFrameCallback, either with two rotating
 * buffers or as a single one-shot frame, and stopPreview undoes this. Zoom, torch and exposure
 * calls read the current Parameters, change one field and write them back, swallowing
 * RuntimeException.
 */
package app.camera;

import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.solvilio.cmbsdk.enums.CameraPreviewResolution;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class Camera1Preview extends CameraPreview {
    /**
     * Static, so shared by all instances and also read by PreviewFrameCallback: true sends every
     * frame through setPreviewCallbackWithBuffer with two reused arrays, false makes
     * setFrameHandler ask for one frame with setOneShotPreviewCallback.
     */
    public static boolean useCallbackBuffers = true;
    public Camera camera;
    private Camera.PreviewCallback previewCallback;
    private final PreviewFrameCallback frameProcessor;
    private final PreviewSizeSelector sizeSelector;
    /**
     * Set before the first sizeSelector.configure call, so that call runs at most once per
     * instance; close does not reset it, so a reopened camera keeps the screen size measured the
     * first time.
     */
    private boolean parametersInitialized;
    private boolean useZoomOffset = false;

    /**
     * The selector is shared with the frame processor so frame messages report the size it chose;
     * true stops PreviewFrameCallback from clearing the preview callback after a frame.
     */
    public Camera1Preview(WindowManager windowManager, Resources resources) {
        super(windowManager, resources);
        this.sizeSelector = new PreviewSizeSelector(windowManager);
        this.frameProcessor = new PreviewFrameCallback(this.sizeSelector, true);
    }

    @Override
    public void setResolution(CameraPreviewResolution cameraPreviewResolution) {
        // QHD is capped to FHD; any other value is taken as given.
        this.resolution = cameraPreviewResolution;
        if (cameraPreviewResolution == CameraPreviewResolution.QHD) {
            this.resolution = CameraPreviewResolution.FHD;
        }
    }

    @Override
    public Point getPreviewSize() {
        if (this.camera == null) {
            return null;
        }
        try {
            Camera.Parameters parameters = this.camera.getParameters();
            return new Point(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
        } catch (RuntimeException unused) {
            return null;
        }
    }

    /**
     * super.open stores the listener first. A null camera is opened and fully configured; a camera
     * still held and opened is only rebound to the new texture; otherwise nothing happens.
     * Failures throw RuntimeException rather than going through notifyError.
     */
    @Override
    public void open(TextureView textureView, CameraPreview.Listener listener) {
        super.open(textureView, listener);
        if (this.camera == null) {
            // Ids 1 and 0 are used for front and back; a null from the first open falls back to id
            // 0 before giving up.
            this.camera = CameraPreview.useFrontCamera ? Camera.open(1) : Camera.open(0);
            if (this.camera == null) {
                this.camera = Camera.open(0);
                if (this.camera == null) {
                    throw new RuntimeException("Camera open failed");
                }
            }
            // Set before the texture check, so a missing texture throws with the camera held and
            // opened true, and the next open call takes the rebinding branch.
            this.opened = true;
            getExposureRange();
            updateDisplayOrientation();
            if (textureView == null || textureView.getSurfaceTexture() == null) {
                throw new RuntimeException("Texture view is not available");
            }
            try {
                this.camera.setPreviewTexture(textureView.getSurfaceTexture());
                // configure records the screen size that applyParameters needs when it chooses the
                // size again, so it must come first; it runs only on the first open.
                if (!this.parametersInitialized) {
                    this.parametersInitialized = true;
                    this.sizeSelector.configure(this.camera, this.resolution.getWidth(), this.resolution.getHeight());
                }
                this.sizeSelector.applyParameters(this.camera, this.resolution.getWidth(), this.resolution.getHeight());
                // NaN means nothing was requested since construction or the last close; otherwise
                // the saved value is reapplied to this camera.
                if (!Float.isNaN(this.exposureCompensation)) {
                    setExposureCompensation(this.exposureCompensation);
                }
                notifyOpened();
            } catch (IOException e) {
                throw new RuntimeException("Camera open failed", e.getCause());
            }
        } else if (this.opened) {
            // Rebinding branch: preview size, focus and frame rate keep their earlier settings,
            // and only orientation, texture and exposure are refreshed.
            getExposureRange();
            updateDisplayOrientation();
            if (textureView == null || textureView.getSurfaceTexture() == null) {
                throw new RuntimeException("Texture view is not available");
            }
            try {
                this.camera.setPreviewTexture(textureView.getSurfaceTexture());
                if (!Float.isNaN(this.exposureCompensation)) {
                    setExposureCompensation(this.exposureCompensation);
                }
                notifyOpened();
            } catch (IOException e2) {
                throw new RuntimeException("Camera open failed", e2.getCause());
            }
        }
    }

    /**
     * The platform lists zoom ratios ascending in hundredths, with 100 meaning 1x, so the last
     * entry is the largest; -1 means no camera, no zoom support or a read error.
     */
    @Override
    public int getMaxZoom() {
        if (this.camera == null) {
            return -1;
        }
        try {
            Camera.Parameters parameters = this.camera.getParameters();
            if (parameters == null) {
                return -1;
            }
            if (parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                return zoomRatios.get(zoomRatios.size() - 1).intValue();
            }
            return -1;
        } catch (RuntimeException unused) {
            return -1;
        }
    }

    /**
     * zoomRatio uses the same hundredths as getMaxZoom and is snapped to the index of the nearest
     * supported ratio; -1 means one step out from the current zoom.
     */
    @Override
    public void setZoom(int zoomRatio, boolean immediately) {
        if (this.camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = this.camera.getParameters();
            if (zoomRatio == -1) {
                // Example: at index 3 the ratio at index 2 becomes the target and wins the search
                // below. At index 0 the value stays -1, so the nearest ratio is the smallest, at
                // index 0.
                int zoom = parameters.getZoom();
                int previousIndex = zoom - 1;
                if (previousIndex >= 0) {
                    zoomRatio = parameters.getZoomRatios().get(previousIndex).intValue();
                }
            }
            final List<Integer> zoomRatios = parameters.getZoomRatios();
            if (zoomRatios == null) {
                return;
            }
            int bestDifference = 100000;
            int bestIndex = 0;
            // Strict less-than keeps the first of two equally close ratios, so a target of 175
            // between 150 and 200 picks 150.
            for (int index = 0; index < zoomRatios.size(); index++) {
                int difference = Math.abs(zoomRatios.get(index).intValue() - zoomRatio);
                if (difference < bestDifference) {
                    bestDifference = Math.abs(difference);
                    bestIndex = index;
                }
            }
            // Direct path: autofocus and the focus timer are stopped before the change, and
            // focusing restarts after it.
            if (!this.useZoomOffset || bestIndex <= 10) {
                cancelFocusTimer();
                parameters.setZoom(bestIndex);
                this.camera.setParameters(parameters);
                startContinuousFocus();
                return;
            }
            // Zoom in a few steps short, focus, then finish the zoom shortly after
            cancelFocusTimer();
            // Reached only when bestIndex is above 10, so bestIndex - 5 is at least 6. Example: a
            // target of 20 is set to 15 and focused, then set to 20 after 200 ms.
            parameters.setZoom(bestIndex - 5);
            this.camera.setParameters(parameters);
            try {
                this.camera.autoFocus(null);
            } catch (Exception unused) {
            }
            final int targetIndex = bestIndex;
            // new Handler() uses the calling thread's Looper. On a thread without one it throws,
            // and the outer catch swallows that after the intermediate zoom is already set. The
            // runnable writes the same Parameters object again with the final index.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Camera1Preview.this.camera != null) {
                        try {
                            Camera1Preview.this.camera.cancelAutoFocus();
                        } catch (Exception unused) {
                        }
                        parameters.setZoom(targetIndex);
                        Camera1Preview.this.camera.setParameters(parameters);
                    }
                    Camera1Preview.this.startContinuousFocus();
                }
            }, 200);
        } catch (RuntimeException unused2) {
        }
    }

    @Override
    public boolean isTorchSupported() {
        if (this.camera == null) {
            return false;
        }
        try {
            List<String> supportedFlashModes = this.camera.getParameters().getSupportedFlashModes();
            if (supportedFlashModes == null) {
                return false;
            }
            if (supportedFlashModes.contains("torch")) {
                return true;
            }
            return false;
        } catch (RuntimeException unused) {
            return false;
        }
    }

    /**
     * Nothing happens when no flash list is reported or torch mode is missing from it.
     */
    @Override
    public void setTorch(boolean enabled) {
        if (this.camera == null) {
            return;
        }
        try {
            final Camera.Parameters parameters = this.camera.getParameters();
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes == null) {
                return;
            }
            if (supportedFlashModes.contains("torch")) {
                try {
                    // Autofocus is cancelled before the flash mode changes. Switching on waits 100
                    // ms on the calling thread's Looper, and is dropped if an off came meanwhile;
                    // switching off is immediate.
                    this.camera.cancelAutoFocus();
                } catch (Exception unused) {
                }
                this.torchRequested = enabled;
                if (enabled) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Camera1Preview.this.camera != null && Camera1Preview.this.torchRequested) {
                                // The Parameters read before the delay are written back whole, so
                                // fields changed by other calls within those 100 ms return to
                                // their earlier values.
                                parameters.setFlashMode("torch");
                                Camera1Preview.this.camera.setParameters(parameters);
                            }
                        }
                    }, 100);
                } else {
                    parameters.setFlashMode("off");
                    this.camera.setParameters(parameters);
                }
            }
        } catch (RuntimeException unused2) {
        }
    }

    /**
     * Returns {min, max, step}: min and max count steps and step is their size in EV, so -6, 6 and
     * 0.5 would mean ±3 EV. Null when no camera is open or a read fails.
     */
    @Override
    public float[] getExposureRange() {
        if (this.camera == null) {
            return null;
        }
        try {
            Camera.Parameters parameters = this.camera.getParameters();
            return new float[]{parameters.getMinExposureCompensation(), parameters.getMaxExposureCompensation(), parameters.getExposureCompensationStep()};
        } catch (RuntimeException unused) {
            return null;
        }
    }

    @Override
    public void setExposureCompensation(float value) {
        // Saved before the camera check, so a value set while no camera is open is applied by the
        // next open.
        this.exposureCompensation = value;
        if (this.camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = this.camera.getParameters();
            float minExposureCompensation = parameters.getMinExposureCompensation();
            float maxExposureCompensation = parameters.getMaxExposureCompensation();
            // Clamped to the camera's range, then truncated toward zero: with a range of -3..3,
            // 2.7 sets 2 and 5 sets 3.
            if (value > maxExposureCompensation) {
                value = maxExposureCompensation;
            }
            if (value < minExposureCompensation) {
                value = minExposureCompensation;
            }
            parameters.setExposureCompensation((int) value);
            this.camera.setParameters(parameters);
        } catch (RuntimeException unused) {
        }
    }

    /**
     * Releases the camera and forgets the listener and exposure; previewing and the focus timer
     * are left as they are.
     */
    @Override
    public void close() {
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
        }
        this.opened = false;
        this.listener = null;
        this.exposureCompensation = Float.NaN;
    }

    /**
     * A positive focusIntervalMs schedules autoFocus on a Timer thread, first after 700 ms and
     * then at that interval. Zero or less asks for continuous-picture mode and falls back to a
     * 3000 ms timer if setParameters rejects it. focusTimerScheduled is static, so while it is set
     * no instance schedules another timer.
     */
    public void startContinuousFocus() {
        if (focusIntervalMs > 0) {
            if (!focusTimerScheduled) {
                focusTimerScheduled = true;
                this.focusTimer = new Timer();
                this.focusTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (Camera1Preview.this.camera != null) {
                            try {
                                Camera1Preview.this.camera.autoFocus(null);
                            } catch (Exception unused) {
                            }
                        }
                    }
                }, 700, focusIntervalMs);
                return;
            }
            return;
        }
        try {
            final Camera.Parameters parameters = this.camera.getParameters();
            if (parameters != null && !"continuous-picture".equals(parameters.getFocusMode())) {
                try {
                    parameters.setFocusMode("continuous-picture");
                    this.camera.setParameters(parameters);
                } catch (Exception unused) {
                    // Continuous focus not available: trigger auto focus periodically instead
                    if (!focusTimerScheduled) {
                        focusTimerScheduled = true;
                        this.focusTimer = new Timer();
                        this.focusTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (Camera1Preview.this.camera != null) {
                                    try {
                                        Camera1Preview.this.camera.autoFocus(null);
                                    } catch (Exception unused) {
                                    }
                                }
                            }
                        }, 700, 3000);
                    }
                }
            }
        } catch (RuntimeException unused2) {
        }
    }

    /**
     * With no camera, the NullPointerException from cancelAutoFocus is caught, so the timer is
     * still cancelled.
     */
    @Override
    public void cancelFocusTimer() {
        try {
            this.camera.cancelAutoFocus();
        } catch (Exception unused) {
        }
        super.cancelFocusTimer();
    }

    @Override
    public void startPreview() {
        if (this.camera == null || this.previewing) {
            return;
        }
        this.camera.startPreview();
        this.previewing = true;
        startContinuousFocus();
    }

    /**
     * Order: buffers are unregistered and freed, then focus stops, then the preview; the handler
     * is cleared so no frame reaches the old target.
     */
    @Override
    public void stopPreview() {
        if (this.camera == null || !this.previewing) {
            return;
        }
        if (useCallbackBuffers) {
            this.frameProcessor.configureBuffers(this.camera, null, 0, 0);
        }
        cancelFocusTimer();
        this.camera.stopPreview();
        this.frameProcessor.setHandler(null, 0);
        this.previewing = false;
    }

    /**
     * Acts only while previewing, so it must follow startPreview. Buffered mode queues one buffer
     * now, and the callback queues the next after each frame, sending every frame; otherwise a
     * single frame is sent and the handler is then cleared.
     */
    @Override
    public void setFrameHandler(Handler handler, int what) {
        if (this.camera != null && this.previewing) {
            this.frameProcessor.setHandler(handler, what);
            if (useCallbackBuffers) {
                this.previewCallback = this.frameProcessor.createFrameCallback();
                Point point = this.sizeSelector.previewSize;
                this.frameProcessor.configureBuffers(this.camera, this.previewCallback, point.x, point.y);
                return;
            }
            this.camera.setOneShotPreviewCallback(this.frameProcessor);
        }
    }

    /**
     * The sensor mounting angle for the id chosen by useFrontCamera is combined with the display
     * rotation in degrees; an unknown rotation counts as 0.
     */
    @Override
    public void updateDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(CameraPreview.useFrontCamera ? 1 : 0, cameraInfo);
        int degrees = 0;
        switch (this.windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // The front camera's image is mirrored, so the sum is negated. A back camera at 90 with
        // rotation 1 gives 0; a front camera at 270 with rotation 0 gives 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            this.camera.setDisplayOrientation((360 - ((cameraInfo.orientation + degrees) % 360)) % 360);
        } else {
            // Back camera: the sensor angle minus the display rotation, with 360 added before the
            // modulo so the result stays within 0..359.
            this.camera.setDisplayOrientation(((cameraInfo.orientation - degrees) + 360) % 360);
        }
    }
}
