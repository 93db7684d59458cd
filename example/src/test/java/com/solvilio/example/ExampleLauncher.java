package com.solvilio.example;

import android.app.Dialog;
import android.hardware.Camera;
import android.view.TextureView;
import android.widget.TextView;

import com.solvilio.cmbsdk.CameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the example under Robolectric. It does the host's part only: it grants the camera
 * permission, gives the preview its surface and feeds the camera one frame holding a QR code of
 * the text in the system property "text", then prints what the example shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        String text = System.getProperty("text", "Hello from the phone camera");
        CameraHost.setUp(RuntimeEnvironment.getApplication(), true);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();

        CameraHost.await(() -> ShadowDialog.getLatestDialog() != null
                && CameraHost.findTexture(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        Dialog preview = ShadowDialog.getLatestDialog();
        TextureView texture = CameraHost.findTexture(preview.getWindow().getDecorView());
        Camera camera = CameraHost.openCamera(texture);
        CameraHost.feed(camera, CameraHost.frame(text));

        TextView shown = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        CameraHost.await(() -> !shown.getText().toString().endsWith("..."));
        System.out.println("Example shows: " + shown.getText());
    }
}
