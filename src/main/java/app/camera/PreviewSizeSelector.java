/*
 * Chooses and applies Camera1 preview settings: a size near the requested resolution with the
 * aspect ratio closest to the screen's, a focus mode, video stabilisation where offered, and the
 * fastest frame-rate range under 60 fps. configure must run first, as it records the screen size
 * that choosePreviewSize divides by. applyParameters then chooses again and writes everything in
 * one setParameters call. previewSize is read by Camera1Preview and PreviewFrameCallback.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

final class PreviewSizeSelector {
    /**
     * Null until configure runs; configure and applyParameters both overwrite it.
     */
    public Point previewSize;
    private WindowManager windowManager;
    private Point screenSize;

    PreviewSizeSelector(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    private Point choosePreviewSize(Camera.Parameters parameters, int width, int height) {
        if (parameters.get("preview-size-values") == null) {
            parameters.get("preview-size-value");
        }
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        int bestDistance = 99999;
        int bestIndex = -1;
        int screenWidth = this.screenSize.x;
        int screenHeight = this.screenSize.y;
        // Long side over short side, so screen orientation does not change the value.
        float screenRatio = (float) Math.max(screenWidth, screenHeight) / Math.min(screenWidth, screenHeight);
        // Closest size by summed width and height difference
        for (int index = 0; index < supportedPreviewSizes.size(); index++) {
            Camera.Size size = supportedPreviewSizes.get(index);
            int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (distance < bestDistance) {
                bestIndex = index;
                bestDistance = distance;
            }
        }
        // Prefer a size of about the requested area whose aspect ratio is closest to the screen's
        float requestedArea = width * height;
        float bestRatioDifference = 100.0f;
        // Example: for 1280x720 on a 2.17 screen, 1296x648 (area 1.097 times smaller, aspect 2.0)
        // beats 1280x720 (aspect 1.78), because 2.17/2.0 is nearer 1 than 2.17/1.78. If no size is
        // within 10% of the area, the first pass's choice stands.
        for (int index = 0; index < supportedPreviewSizes.size(); index++) {
            Camera.Size size = supportedPreviewSizes.get(index);
            float aspect = (float) size.width / size.height;
            float area = size.width * size.height;
            float areaRatio = area >= requestedArea ? area / requestedArea : requestedArea / area;
            float aspectRatio = aspect >= screenRatio ? aspect / screenRatio : screenRatio / aspect;
            if (areaRatio < 1.1 && aspectRatio < bestRatioDifference) {
                bestRatioDifference = aspectRatio;
                bestIndex = index;
            }
        }
        // An empty size list leaves bestIndex at -1, and get then throws
        // IndexOutOfBoundsException.
        Camera.Size best = supportedPreviewSizes.get(bestIndex);
        return new Point(best.width, best.height);
    }

    void configure(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.getPreviewFormat();
        parameters.get("preview-format");
        Display defaultDisplay = this.windowManager.getDefaultDisplay();
        this.screenSize = new Point(defaultDisplay.getWidth(), defaultDisplay.getHeight());
        this.previewSize = choosePreviewSize(parameters, width, height);
    }

    /**
     * Every change goes into one Parameters object that is set at the end, so a value the camera
     * rejects makes setParameters throw for the whole set.
     */
    void applyParameters(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        this.previewSize = choosePreviewSize(parameters, width, height);
        parameters.setPreviewSize(this.previewSize.x, this.previewSize.y);
        try {
            // Raw string keys: stabilisation is turned on only when the camera reports it
            // supported and exposes the setting.
            String str = parameters.get("video-stabilization-supported");
            if (str != null && str.equalsIgnoreCase("true") && parameters.get("video-stabilization") != null) {
                parameters.set("video-stabilization", "true");
            }
        } catch (Exception unused) {
        }
        // Kept so the previous mode stays if the camera lacks "auto", as a fixed-focus one does:
        // setFocusMode takes any mode, and an unsupported one fails only in setParameters below.
        String focusMode = parameters.getFocusMode();
        List<String> focusModes = parameters.getSupportedFocusModes();
        try {
            parameters.setFocusMode(focusModes != null && focusModes.contains("auto") ? "auto" : focusMode);
        } catch (Exception unused2) {
            try {
                parameters.setFocusMode("auto");
            } catch (Exception unused3) {
                parameters.setFocusMode(focusMode);
            }
        }
        try {
            List<int[]> supportedPreviewFpsRange = parameters.getSupportedPreviewFpsRange();
            // Values are in thousandths of fps, so 60000 is 60 fps. Example: [15000,30000] and
            // [30000,60000] pick the first, giving 15 to 30 fps. If none qualifies, bestIndex
            // stays -1 and the catch leaves the range unchanged.
            int bestMaxFps = -1;
            int bestIndex = -1;
            // Highest maximum frame rate below 60 fps
            for (int index = 0; index < supportedPreviewFpsRange.size(); index++) {
                int[] range = supportedPreviewFpsRange.get(index);
                if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > bestMaxFps && range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] < 60000) {
                    bestIndex = index;
                    bestMaxFps = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                }
            }
            parameters.setPreviewFpsRange(supportedPreviewFpsRange.get(bestIndex)[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], supportedPreviewFpsRange.get(bestIndex)[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        } catch (Exception unused4) {
        }
        camera.setParameters(parameters);
    }

    public Point getPreviewSize() {
        return this.previewSize;
    }
}
