package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for a phone's back/front camera with zoom and a torch: Robolectric's ShadowCamera,
 * whose parameters also offer zoom ratios 100..400, the "torch" flash mode and HD/FHD preview
 * sizes, as most phone cameras do. Register it with {@code @Config(shadows = ...)}.
 */
@Implements(Camera.class)
public class ShadowZoomTorchCamera extends ShadowCamera {
    private boolean extended;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!extended) {
            extended = true;
            parameters.set("zoom-supported", "true");
            parameters.set("zoom-ratios", "100,150,200,300,400");
            parameters.set("max-zoom", "4");
            parameters.set("zoom", "0");
            parameters.set("flash-mode-values", "off,torch");
            parameters.set("preview-size-values", "640x480,1280x720,1920x1080");
        }
        return parameters;
    }
}
