/*
 * Counts preview frames for the shared frame rate and forwards each frame to a Handler as a
 * Message. The message carries messageWhat as what, the preview width and height as arg1 and arg2,
 * and the frame bytes as obj. Used directly as a one-shot PreviewCallback, it clears the handler
 * after one message. The callback from createFrameCallback instead keeps the handler and, through
 * configureBuffers, gives the camera one of two rotating arrays after each frame.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

final class PreviewFrameCallback implements Camera.PreviewCallback {
    public static long fpsWindowStart = 0;
    public static int frameCount;
    private final PreviewSizeSelector sizeSelector;
    private final boolean keepCallback;
    public byte[][] buffers;
    public int bufferIndex = 0;
    public boolean callbackRegistered = false;
    public Handler handler;
    public int messageWhat;

    PreviewFrameCallback(PreviewSizeSelector sizeSelector, boolean keepCallback) {
        this.sizeSelector = sizeSelector;
        this.keepCallback = keepCallback;
    }

    // Frames per second with one decimal, measured over windows of more than two seconds
    public static void updateFrameRate() {
        // The first frame only opens a window; framesPerSecond stays 0 until more than 2000 ms
        // have passed.
        if (fpsWindowStart == 0) {
            fpsWindowStart = System.currentTimeMillis();
            frameCount = 0;
            CameraPreview.framesPerSecond = 0.0f;
        } else {
            long elapsed = System.currentTimeMillis() - fpsWindowStart;
            if (elapsed > 2000) {
                fpsWindowStart = System.currentTimeMillis();
                // Integer maths gives tenths: 130 frames in 2500 ms is 130*10000/2500 = 520, which
                // divided by 10 is 52.0.
                CameraPreview.framesPerSecond = frameCount * 10000 / elapsed;
                CameraPreview.framesPerSecond /= 10.0f;
                frameCount = 0;
            }
        }
        frameCount++;
    }

    void setHandler(Handler handler, int what) {
        this.handler = handler;
        this.messageWhat = what;
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        updateFrameRate();
        Point previewSize = this.sizeSelector.getPreviewSize();
        if (!this.keepCallback) {
            camera.setPreviewCallback(null);
        }
        if (this.handler != null) {
            this.handler.obtainMessage(this.messageWhat, previewSize.x, previewSize.y, data).sendToTarget();
            this.handler = null;
        }
    }

    /**
     * Buffers are sized only when first made, at width*height*2 plus 10%, so 1280x720 gives
     * 2027520 bytes; later sizes are ignored until a null callback drops them. The callback is
     * registered once, and each call queues the next array in turn.
     */
    public int configureBuffers(Camera camera, Camera.PreviewCallback previewCallback, int width, int height) {
        if (previewCallback != null) {
            if (this.buffers == null) {
                this.buffers = new byte[2][width * height * 2 * 110 / 100];
                this.bufferIndex = 0;
            }
            if (!this.callbackRegistered) {
                camera.setPreviewCallbackWithBuffer(previewCallback);
                this.callbackRegistered = true;
            }
            camera.addCallbackBuffer(this.buffers[this.bufferIndex]);
            this.bufferIndex = 1 - this.bufferIndex;
        } else {
            camera.setPreviewCallbackWithBuffer(previewCallback);
            this.callbackRegistered = false;
        }
        if (previewCallback == null) {
            this.buffers = null;
            System.gc();
        }
        return 0;
    }

    public Camera.PreviewCallback createFrameCallback() {
        return new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                PreviewFrameCallback.updateFrameRate();
                Point previewSize = PreviewFrameCallback.this.sizeSelector.getPreviewSize();
                if (Camera1Preview.useCallbackBuffers) {
                    PreviewFrameCallback.this.configureBuffers(camera, this, previewSize.x, previewSize.y);
                }
                // The array sent here is queued back to the camera when the next frame arrives, so
                // a receiver that keeps it longer may see it refilled.
                if (PreviewFrameCallback.this.handler != null) {
                    PreviewFrameCallback.this.handler.obtainMessage(PreviewFrameCallback.this.messageWhat, previewSize.x, previewSize.y, data).sendToTarget();
                    if (!Camera1Preview.useCallbackBuffers) {
                        PreviewFrameCallback.this.handler = null;
                    }
                }
            }
        };
    }
}
