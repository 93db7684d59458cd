/*
 * Base for the preview implementations. It holds static switches for camera choice, focus interval
 * and the shared focus-timer flag, along with per-instance open, preview, resolution, exposure and
 * torch state and the listener. Subclasses do the camera work; this class cancels the focus timer,
 * turns grayscale bytes into a Bitmap and posts open and error events to the listener on the main
 * thread.
 */
package app.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.WindowManager;

import com.solvilio.cmbsdk.enums.CameraPreviewResolution;

import java.util.Timer;

public abstract class CameraPreview {
    public static String TAG = "e";
    public static boolean useFrontCamera = false;
    /**
     * Milliseconds between autofocus triggers; zero or less makes Camera1Preview use
     * continuous-picture focus instead.
     */
    public static int focusIntervalMs = 3000;
    /**
     * Whether PreviewController's showError shows camera errors as a toast rather than only
     * logging them.
     */
    public static boolean errorsAsToast = true;
    /**
     * Set by PreviewFrameCallback.updateFrameRate, in frames per second to one decimal.
     */
    static float framesPerSecond = 0;
    /**
     * Static, so one flag covers every instance: it is set when a focus Timer is scheduled and
     * cleared by cancelFocusTimer.
     */
    static boolean focusTimerScheduled = false;
    public boolean opened = false;
    public boolean previewing;
    public Timer focusTimer;
    public WindowManager windowManager;
    protected CameraPreviewResolution resolution = CameraPreviewResolution.HD;
    /**
     * NaN means no value was requested; close resets it to NaN.
     */
    float exposureCompensation = Float.NaN;
    /** The torch state last asked for, so a delayed switch-on yields to a later switch-off. */
    boolean torchRequested;
    Listener listener;

    public CameraPreview(WindowManager windowManager, Resources resources) {
        this.windowManager = windowManager;
    }

    public void setResolution(CameraPreviewResolution cameraPreviewResolution) {
        this.resolution = cameraPreviewResolution;
    }

    public abstract void updateDisplayOrientation();

    public abstract Point getPreviewSize();

    public abstract int getMaxZoom();

    public abstract void setZoom(int zoomRatio, boolean immediately);

    public abstract boolean isTorchSupported();

    public abstract void setTorch(boolean enabled);

    public abstract float[] getExposureRange();

    public abstract void setExposureCompensation(float value);

    public void open(TextureView textureView, Listener listener) {
        this.listener = listener;
    }

    public abstract void close();

    /**
     * Cancels and purges the Timer only when the shared flag is set; the field keeps the cancelled
     * Timer.
     */
    public void cancelFocusTimer() {
        if (focusTimerScheduled) {
            Timer timer = this.focusTimer;
            if (timer != null) {
                timer.cancel();
                this.focusTimer.purge();
            }
            focusTimerScheduled = false;
        }
    }

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void setFrameHandler(Handler handler, int what);

    /**
     * data needs at least width*height bytes, one luminance byte per pixel, row by row without
     * padding; a byte of 0x80 becomes 0xff808080.
     */
    public Bitmap grayscaleToBitmap(byte[] data, int width, int height) {
        int[] pixels = new int[(width * height)];
        int rowStart = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = rowStart + x;
                // Copy the luminance byte into red, green and blue with full alpha
                pixels[index] = (data[index] & 255) * 65793 | 0xff000000;
            }
            rowStart += width;
        }
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        createBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return createBitmap;
    }

    /**
     * The listener is read only when the posted runnable runs, so a close before then drops the
     * event.
     */
    void notifyOpened() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Listener current = CameraPreview.this.listener;
                if (current != null) {
                    current.onOpened();
                }
            }
        });
    }

    void notifyError(final RuntimeException runtimeException) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Listener current = CameraPreview.this.listener;
                if (current != null) {
                    current.onError(runtimeException);
                }
            }
        });
    }

    public interface Listener {
        void onError(RuntimeException runtimeException);

        void onOpened();
    }
}
