package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for a fixed-focus phone camera, as many front cameras are: Robolectric's ShadowCamera,
 * whose parameters offer only the "fixed" focus mode, and whose setParameters refuses a focus mode
 * the camera lacks, as a device's camera driver does. Register it with {@code @Config(shadows = ...)}.
 */
@Implements(Camera.class)
public class ShadowFixedFocusCamera extends ShadowCamera {
    private boolean fixed;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!fixed) {
            fixed = true;
            parameters.set("focus-mode-values", "fixed");
            parameters.set("focus-mode", "fixed");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }
}
