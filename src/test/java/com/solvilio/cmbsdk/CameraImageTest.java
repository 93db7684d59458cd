/*
 * Tests a DataManSystem built over the phone camera, with a preview container, under Robolectric.
 * It covers still images sent as IMAGE.LOAD payloads and the live image stream. setUp connects a
 * fresh system that reports read strings only, so every decode shows up through the read-string
 * listener, and tearDown disconnects it and drains the main looper. The first test checks a
 * decoded read, an empty read and the size check on the payload. The second feeds one synthetic
 * NV21 preview frame, then checks the delivered image's size and brightness and that nothing is
 * decoded.
 */
package com.solvilio.cmbsdk;

import static com.solvilio.cmbsdk.TestHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import app.camera.Camera1Preview;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Still images decoded through IMAGE.LOAD, and the live image of the camera reader. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CameraImageTest {
    private Activity activity;
    private FrameLayout container;
    private DataManSystem system;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraHost.setUp(activity.getApplication(), true);
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // The preview goes into this container, where the live-image test later looks for its
        // TextureView.
        system = DataManSystem.createDataManSystemOverCamera(activity, 0, 0, container);
        system.setResultTypes(EnumSet.of(ResultType.READ_STRING));
        TestHarness.connect(system);
    }

    @After
    public void tearDown() {
        system.disconnect();
        // Runs whatever the disconnect posted to the main looper before the next test builds its
        // activity.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void imageLoadDecodesACodeReportsABadReadAndRefusesAWrongSize() throws Exception {
        List<String> reads = new CopyOnWriteArrayList<>();
        system.setOnReadStringArrivedListener((s, id, text) -> reads.add(text));

        byte[] png = CameraHost.still(new QRCodeWriter().encode("still image", BarcodeFormat.QR_CODE, 200, 200), "png");
        // The size after the command must equal the payload length. The reply only says the load
        // was accepted; the decoded string arrives later through the listener, hence the await.
        DmccResponse reply = load("IMAGE.LOAD " + png.length, png);
        assertEquals(DmccResponseStatus.NO_ERROR, reply.getStatus());
        await(() -> reads.size() == 1);
        assertEquals("still image", reads.get(0));

        // An empty BitMatrix holds no code, so the load still produces a read, delivered as an
        // empty string.
        byte[] blank = CameraHost.still(new BitMatrix(200, 200), "jpg");
        assertEquals(DmccResponseStatus.NO_ERROR, load("IMAGE.LOAD " + blank.length, blank).getStatus());
        await(() -> reads.size() == 2);
        assertEquals("", reads.get(1));

        // A size that differs from the payload, or one that is no number, is refused.
        assertTrue(load("IMAGE.LOAD " + (png.length + 1), png).getError() instanceof InvalidParameterException);
        assertTrue(load("IMAGE.LOAD big", png).getError() instanceof InvalidParameterException);
        // Still two reads: neither refused load reached the decoder.
        assertEquals(2, reads.size());
    }

    @Test
    public void liveImageShowsThePreviewWithoutDecodingAndSendsFramesUntilDisabled() throws Exception {
        List<String> reads = new CopyOnWriteArrayList<>();
        system.setOnReadStringArrivedListener((s, id, text) -> reads.add(text));
        // A landscape display (rotation 1) keeps the frame as it is: Robolectric's legacy graphics
        // draws no pixels into a rotated Bitmap.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        List<Bitmap> images = new CopyOnWriteArrayList<>();
        system.enableLiveImage(ImageFormat.JPEG, ImageSize.QUARTER, ImageQuality.HIGH, (s, image) -> images.add(image));
        await(() -> CameraHost.findTexture(container) != null);
        // The host's part: a surface for the preview's TextureView.
        TextureView texture = CameraHost.findTexture(container);
        CameraHost.showSurface(texture);
        ShadowLooper.idleMainLooper();
        // The session is reached through the connector tied to this texture; as a Camera1Preview
        // it exposes the camera object the test pushes frames into.
        Camera1Preview session = (Camera1Preview) CameraHost.connectorOf(texture).cameraSession;
        // An NV21 frame of the preview size: a QR code on the left half, the right half black.
        Camera.Size size = session.camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("live image", BarcodeFormat.QR_CODE, size.width / 2, size.height);
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes.
        // For a 1280x720 preview that is 921600 + 460800 = 1382400 bytes. Only the left half's
        // luma is written; the rest stays zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width / 2; x++) {
                // A dark module becomes luma 0 and a light one 255, so the code shows dark on
                // light.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(session.camera).invokePreviewCallback(frame);
        // Waits until the latest image is wider than one pixel, not merely until some image is in
        // the list.
        await(() -> images.get(images.size() - 1).getWidth() > 1);

        // The frame halved and cut to the visible part.
        Bitmap image = images.get(images.size() - 1);
        assertEquals(size.height / 2, image.getHeight());
        // Halving maps frame column x to image column x/2. When the image keeps the full width,
        // its left half shows the code and its right half the frame's zero-luma half, which the
        // brightness checks below rely on.
        assertTrue(image.getWidth() <= size.width / 2);
        assertTrue(brightness(image, 0, image.getWidth() / 2) > 60);
        assertTrue(brightness(image, image.getWidth() / 2, image.getWidth()) < 10);
        // The live image is shown but not decoded, so no read string arrived.
        assertTrue(reads.isEmpty());

        // Non-numeric sizes are refused as invalid parameters.
        List<DmccResponse> replies = new CopyOnWriteArrayList<>();
        system.sendCommand("LIVEIMG.SEND 1 jpeg 80", (s, r) -> replies.add(r));
        await(() -> !replies.isEmpty());
        assertTrue(replies.get(0).getError() instanceof InvalidParameterException);

        system.disableLiveImage();
        await(() -> !session.previewing);
        // A frame may already be in flight when the preview stops, so one more image is tolerated
        // during the 200 ms pump.
        int count = images.size();
        TestHarness.pump(200);
        assertTrue(images.size() <= count + 1);
        assertTrue(reads.isEmpty());
    }

    /** Mean brightness (0..255) of the columns from left to right. */
    private static int brightness(Bitmap image, int left, int right) {
        long sum = 0;
        for (int x = left; x < right; x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Only the low byte of the ARGB pixel, its blue channel, is summed.
                sum += image.getPixel(x, y) & 255;
            }
        }
        // Divides by the pixel count of the column range. For an image 160 wide and 360 high,
        // columns 0..80 give 80 * 360 = 28800. Left must be below right.
        return (int) (sum / ((long) (right - left) * image.getHeight()));
    }

    private DmccResponse load(String command, byte[] payload) throws InterruptedException {
        List<DmccResponse> replies = new ArrayList<>();
        // Waits up to 5000 ms; only the first reply is kept.
        system.sendCommand(command, payload, 5000, false, (s, r) -> replies.add(r));
        await(() -> !replies.isEmpty());
        return replies.get(0);
    }
}
