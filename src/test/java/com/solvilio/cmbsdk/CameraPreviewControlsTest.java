/*
 * Drives the phone-camera ReaderDevice's preview through its buttons, keys, activity lifecycle and
 * container calls, then checks the camera parameters, the connector's state and the dialog. Each
 * test connects a device with a camera mode, preview option flags and an optional container. It
 * then starts a scan and plays the host's part by giving the preview's TextureView a surface.
 * Camera work runs on other threads that post back to the main looper, so steps are followed by
 * pump or pumpUntil, which advance the Robolectric clock while also waiting in real time. setUp
 * registers a front camera with id 1, and tearDown disconnects the device and resets the static
 * toast flag.
 */
package com.solvilio.cmbsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import app.camera.Camera1Preview;
import app.camera.CameraPreview;

import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.ShadowZoomTorchCamera;

/** The phone-camera preview's controls, used as a user uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowZoomTorchCamera.class)
public class CameraPreviewControlsTest {
    private ActivityController<Activity> activityController;
    private Activity activity;
    private ReaderDevice device;
    private CameraConnector connector;
    /**
     * Filled from the device's read-results callback, possibly off the test thread, while
     * pumpUntil reads its size; hence a CopyOnWriteArrayList.
     */
    private final List<ReadResults> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
        CameraHost.setUp(activity.getApplication(), true);
        // Registers a front-facing camera as id 1 next to the default one, so FRONT_CAMERA has a
        // camera to open. The front-camera test expects id 1, and the passive-aimer test expects
        // id 0.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.disconnect();
            // Lets the posted camera close run before the next test starts.
            pump(100);
        }
        // The flag is static, so a change made in one test would carry into the next; setting it
        // back keeps the tests independent.
        CameraPreview.errorsAsToast = true;
    }

    /** Runs the main looper for about ms milliseconds of real time (worker threads post to it). */
    private void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so at least one 5 ms round runs even when ms is zero or negative.
        do {
            // Also advances the clock, so delayed posts (torch 100 ms, close 100 ms) come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    private void pumpUntil(BooleanSupplier done) {
        // At most 1000 rounds of at least 10 ms each. It gives up after roughly ten seconds, and
        // the assert below then fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            pump(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Builds the reader (container null: dialog mode) on the test thread and connects it. */
    private void connect(int cameraMode, int previewOptions, FrameLayout container) throws Exception {
        device = container == null
                ? ReaderDevice.getPhoneCameraDevice(activity, cameraMode, previewOptions)
                : ReaderDevice.getPhoneCameraDevice(activity, cameraMode, previewOptions, container);
        TestHarness.onReadResults(device, results::add);
        // Any non-null return from TestHarness.connect fails the test here.
        assertNull(TestHarness.connect(device));
        // The connector is a private field of DataManSystem. It is read by reflection so the tests
        // can inspect the preview controller, scan state, trigger button and camera session.
        Field field = DataManSystem.class.getDeclaredField("connector");
        field.setAccessible(true);
        connector = (CameraConnector) field.get(device.getDataManSystem());
    }

    /** Plays the host's part for the TextureView: gives it a surface and reports it available. */
    private Camera surfaceReady(boolean withTexture) {
        PreviewController controller = connector.previewController;
        if (withTexture) {
            CameraHost.showSurface(controller.textureView);
        } else {
            // Reports the surface as available at 720x1280 with no SurfaceTexture. The camera
            // cannot start on it, which the error test uses to raise "Texture view is not
            // available".
            controller.onSurfaceTextureAvailable(null, 720, 1280);
        }
        // Gives the worker time to open the camera and start the preview before its parameters are
        // read.
        pump(200);
        // The cast holds only for a Camera1 session; callers read the camera's parameters from the
        // returned object.
        return ((Camera1Preview) connector.cameraSession).camera;
    }

    private Camera startScan() {
        device.startScanning();
        // The TextureView appears only after startScanning's posts have run, so the wait must come
        // before the surface is shown.
        pumpUntil(() -> connector.previewController.textureView != null);
        return surfaceReady(true);
    }

    private FrameLayout attachedContainer() {
        FrameLayout container = new FrameLayout(activity);
        // Puts the container into the activity's layout and pumps briefly, so it is attached
        // before the reader receives it.
        activity.setContentView(container);
        pump(20);
        return container;
    }

    /** A key pressed and released in the activity's or the dialog's window. */
    private static void press(Window.Callback target, int keyCode) {
        // Sends both a down and an up event, as a real key press does.
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Default flags: zoom and flash buttons shown; zoom cycles near, far, off; flash toggles the torch. */
    @Test
    public void zoomAndFlashButtonsDriveTheCamera() throws Exception {
        connect(CameraMode.NO_AIMER, PreviewOption.DEFAULTS, null);
        Camera camera = startScan();
        PreviewController controller = connector.previewController;
        // DEFAULTS with no container puts the preview in a dialog, with both buttons shown.
        assertEquals(View.VISIBLE, controller.zoomButton.getVisibility());
        assertEquals(View.VISIBLE, controller.flashButton.getVisibility());
        // The default preview asks for 1280-wide frames; the resolution flags are compared against
        // this.
        assertEquals(1280, camera.getParameters().getPreviewSize().width);

        int[] zoomIndexes = new int[3];
        for (int i = 0; i < 3; i++) {
            // Each click moves to the next zoom step, and the pump lets the change reach the
            // camera before getZoom reads it.
            controller.zoomButton.performClick();
            pump(20);
            zoomIndexes[i] = camera.getParameters().getZoom();
        }
        // Ratios 100,150,200,300,400: 150 % (near), 300 % (far), back to 100 %.
        assertArrayEquals(new int[]{1, 3, 0}, zoomIndexes);

        controller.flashButton.performClick();
        // The flash mode changes only after a delayed post, so it is polled until it does.
        pumpUntil(() -> "torch".equals(camera.getParameters().getFlashMode()));
        controller.flashButton.performClick();
        pumpUntil(() -> "off".equals(camera.getParameters().getFlashMode()));
    }

    /** NO_ZOOM_BUTTON, NO_ILLUMINATION_BUTTON, SHOW_CLOSE_BUTTON, QHD_RESOLUTION in a container. */
    @Test
    public void flagsHideZoomAndFlashShowCloseAndAskForQhd() throws Exception {
        FrameLayout container = attachedContainer();
        connect(CameraMode.NO_AIMER, PreviewOption.NO_ZOOM_BUTTON | PreviewOption.NO_ILLUMINATION_BUTTON
                | PreviewOption.SHOW_CLOSE_BUTTON | PreviewOption.QHD_RESOLUTION, container);
        Camera camera = startScan();
        PreviewController controller = connector.previewController;
        // With a container, the preview's root layout is added to it directly and no dialog is
        // made.
        assertSame(container, controller.rootLayout.getParent());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, controller.zoomButton.getVisibility());
        assertEquals(View.GONE, controller.flashButton.getVisibility());
        assertEquals(View.VISIBLE, controller.closeButton.getVisibility());
        // Camera1 caps QHD to FHD.
        assertEquals(1920, camera.getParameters().getPreviewSize().width);

        controller.closeButton.performClick();
        // The close button hides the root layout, stops the connector and still delivers one
        // result.
        pumpUntil(() -> controller.rootLayout.getVisibility() == View.GONE);
        assertFalse(connector.started);
        pumpUntil(() -> results.size() == 1);
    }

    /** HIGH_RESOLUTION asks the camera for FHD. */
    @Test
    public void highResolutionAsksForFhd() throws Exception {
        connect(CameraMode.NO_AIMER, PreviewOption.HIGH_RESOLUTION, null);
        assertEquals(1920, startScan().getParameters().getPreviewSize().width);
    }

    /** The dialog's close button and its back key both end the scan with a bad read. */
    @Test
    public void closeButtonAndBackKeyEndTheDialogScan() throws Exception {
        connect(CameraMode.NO_AIMER, PreviewOption.DEFAULTS, null);
        startScan();
        // In dialog mode the preview lives in the latest dialog, which must be showing once the
        // scan has started.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        connector.previewController.closeButton.performClick();
        pumpUntil(() -> !dialog.isShowing() && results.size() == 1);
        // Closing the dialog ends the scan with a result whose first entry is not a good read.
        assertFalse(results.get(0).getResultAt(0).isGoodRead());

        // A second scan builds a new dialog, so its reference is fetched again.
        startScan();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        // A Dialog is a Window.Callback, so the back key goes straight to its key handling.
        press(second, KeyEvent.KEYCODE_BACK);
        pumpUntil(() -> !second.isShowing() && results.size() == 2);
        assertFalse(connector.started);
    }

    /** PAUSED: the preview opens paused; the soft trigger button starts and pauses decoding. */
    @Test
    public void softTriggerButtonTogglesDecoding() throws Exception {
        connect(CameraMode.NO_AIMER, PreviewOption.PAUSED, null);
        startScan();
        View trigger = connector.triggerButton;
        assertEquals(View.VISIBLE, trigger.getVisibility());
        // With PAUSED the connector waits in STOPPED even though the preview is up.
        assertEquals(CameraConnector.State.STOPPED, connector.scanState);
        trigger.performClick();
        pump(20);
        // The button's selected state follows decoding: it is selected while in PREVIEW.
        assertTrue(trigger.isSelected());
        assertEquals(CameraConnector.State.PREVIEW, connector.scanState);
        trigger.performClick();
        pump(20);
        assertFalse(trigger.isSelected());
        assertEquals(CameraConnector.State.STOPPED, connector.scanState);
        // Pausing through the trigger leaves the dialog open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** KEEP_PREVIEW_IN_PAUSED_STATE: the timeout only pauses; the trigger button then resumes. */
    @Test
    public void timeoutOnlyPausesWhenKeepingThePreview() throws Exception {
        connect(CameraMode.NO_AIMER, PreviewOption.KEEP_PREVIEW_IN_PAUSED_STATE, null);
        startScan();
        assertEquals(CameraConnector.State.PREVIEW, connector.scanState);
        // Advances the looper clock by 61 seconds, so a scan timeout scheduled on the main looper
        // comes due; the pump then runs what it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        pump(20);
        assertEquals(CameraConnector.State.STOPPED, connector.scanState);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After the timeout the trigger stays visible so the user can resume.
        assertEquals(View.VISIBLE, connector.triggerButton.getVisibility());
        connector.triggerButton.performClick();
        pump(20);
        assertEquals(CameraConnector.State.PREVIEW, connector.scanState);
    }

    /** HARDWARE_TRIGGER: a volume key opens the scan; pressed again in the dialog it ends it. */
    @Test
    public void volumeKeysTriggerTheScan() throws Exception {
        connect(CameraMode.NO_AIMER, PreviewOption.HARDWARE_TRIGGER, null);
        // Lets the work posted by connect finish before the key press.
        pump(20);
        // The volume key goes to the activity's window; with HARDWARE_TRIGGER it opens a scan.
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        // Waits for both the dialog and its TextureView, since the surface can only be given once
        // the view exists.
        pumpUntil(() -> ShadowDialog.getLatestDialog() != null && connector.previewController.textureView != null);
        surfaceReady(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        press(dialog, KeyEvent.KEYCODE_VOLUME_DOWN);
        pumpUntil(() -> !dialog.isShowing() && results.size() == 1);
    }

    @Test
    public void frontCameraModeOpensTheFrontCamera() throws Exception {
        connect(CameraMode.FRONT_CAMERA, PreviewOption.DEFAULTS, null);
        startScan();
        // Id 1 is the front camera registered in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    /** PASSIVE_AIMER: the torch is on while previewing and off when the scan ends. */
    @Test
    public void passiveAimerLightsTheTorchWhilePreviewing() throws Exception {
        connect(CameraMode.PASSIVE_AIMER, PreviewOption.DEFAULTS, null);
        Camera camera = startScan();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // With PASSIVE_AIMER the torch is lit without any button once the preview runs, and
        // stopScanning switches it off.
        pumpUntil(() -> "torch".equals(camera.getParameters().getFlashMode()));
        device.stopScanning();
        pumpUntil(() -> "off".equals(camera.getParameters().getFlashMode()));
    }

    /** setCameraPreviewContainer stops the scan and moves the preview; null returns to the dialog. */
    @Test
    public void previewMovesToAnotherContainerAndBackToTheDialog() throws Exception {
        FrameLayout first = attachedContainer();
        connect(CameraMode.NO_AIMER, PreviewOption.DEFAULTS, first);
        startScan();
        // The preview's root layout is the first container's only child.
        assertEquals(1, first.getChildCount());
        // Without SHOW_CLOSE_BUTTON a container gets no close button.
        assertEquals(View.GONE, connector.previewController.closeButton.getVisibility());

        FrameLayout second = attachedContainer();
        device.setCameraPreviewContainer(second);
        pump(20);
        // Moving the preview stops the running scan and removes the root layout from the first
        // container.
        assertFalse(connector.started);
        assertEquals(0, first.getChildCount());
        startScan();
        // The next scan places the preview in the second container, still without a dialog.
        assertSame(second, connector.previewController.rootLayout.getParent());
        assertNull(ShadowDialog.getLatestDialog());

        device.setCameraPreviewContainer(null);
        pump(20);
        // null empties the second container, and the next scan falls back to a dialog.
        assertEquals(0, second.getChildCount());
        startScan();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A compensation set before the camera opens is applied at open; later ones at once. */
    @Test
    public void exposureCompensationReachesTheCamera() throws Exception {
        connect(CameraMode.NO_AIMER, PreviewOption.DEFAULTS, null);
        // No range is reported until a camera has been opened.
        assertNull(device.getCameraExposureCompensationRange());
        device.setCameraExposureCompensation(3f);
        Camera camera = startScan();
        // The 3 stored before opening was applied when the camera opened.
        assertEquals(3, camera.getParameters().getExposureCompensation());
        assertArrayEquals(new float[]{-6f, 6f, 0.5f}, device.getCameraExposureCompensationRange(), 0f);
        device.setCameraExposureCompensation(-2.5f);
        // A change while the camera is open reaches its parameters at once, with no pump; -2.5
        // arrives as -2.
        assertEquals(-2, camera.getParameters().getExposureCompensation());
    }

    /** A camera that cannot open ends the scan; the error is a toast only when asked for. */
    @Test
    public void cameraErrorsShowAsToastOnlyWhenAsked() throws Exception {
        connect(CameraMode.NO_AIMER, PreviewOption.DEFAULTS, null);
        // With the toast off, a camera error only ends the scan.
        device.showCameraDriverErrorAsToast(false);
        device.startScanning();
        pumpUntil(() -> connector.previewController.textureView != null);
        // Passing no texture makes the camera fail to start, which closes the dialog.
        surfaceReady(false);
        pumpUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ShadowToast.shownToastCount());

        device.showCameraDriverErrorAsToast(true);
        assertTrue(device.isCameraDriverErrorShownAsToast());
        device.startScanning();
        pumpUntil(() -> connector.previewController.textureView != null);
        surfaceReady(false);
        // With the toast on, the same failure shows its message as a toast, and the dialog still
        // closes.
        assertEquals("Texture view is not available", ShadowToast.getTextOfLatestToast());
        pumpUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Pausing the app's activity stops the scan and closes the camera. */
    @Test
    public void pausingTheActivityStopsTheScanAndClosesTheCamera() throws Exception {
        connect(CameraMode.NO_AIMER, PreviewOption.DEFAULTS, null);
        Camera camera = startScan();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Moves the activity to paused, as leaving the app would.
        activityController.pause();
        // The camera is released on another thread, so the shadow's released flag is polled.
        pumpUntil(() -> shadowOf(camera).isReleased());
        assertFalse(dialog.isShowing());
        assertFalse(connector.started);
        // Besides releasing the camera, the session is marked as no longer opened.
        assertFalse(connector.cameraSession.opened);
    }
}
