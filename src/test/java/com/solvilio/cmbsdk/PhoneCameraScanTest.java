/*
 * Tests scanning through a ReaderDevice that uses the phone camera, under Robolectric, with
 * CameraHost supplying the camera, its frames and the permission. Each test connects through
 * connect, which sets up CameraHost with the permission flag, stores the device for tearDown and
 * adds every ReadResults to reads. A scan runs either in a dialog the device shows or inside a
 * FrameLayout container the test passes in; either way the test finds the preview TextureView,
 * opens the camera on it and feeds frames built by CameraHost.frame. The main looper is idled by
 * hand wherever delayed work, such as the end of a scan, has to run.
 */
package com.solvilio.cmbsdk;

import static com.solvilio.cmbsdk.TestHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.readerdevice.ReadResult;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;
import com.lormebex.BarcodeScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ShadowFixedFocusCamera;

/** Scanning with the phone's camera (ShadowCamera frames, a host-made SurfaceTexture). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhoneCameraScanTest {
    private Activity activity;
    private ReaderDevice device;
    /**
     * Filled by the read-results callback registered in connect, one entry per finished scan, so
     * its size counts scans; the await conditions read it while the callback adds to it.
     */
    private final List<ReadResults> reads = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // device is still null when a test fails before connect, so tearDown skips it; idling the
        // main looper then runs the work disconnect posted.
        if (device != null) {
            device.disconnect();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void dialogModeScansACode() throws Exception {
        // The app's manifest meta-data carries the licence key.
        Bundle meta = new Bundle();
        meta.putString("MX_MOBILE_LICENSE", "APP-KEY");
        // The key goes into the application's manifest metaData through the package manager
        // shadow, since dialog mode takes no key argument.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        // connect returns null on success, so an invalid key still lets the device connect.
        assertNull(connect(ReaderDevice.getPhoneCameraDevice(activity, CameraMode.NO_AIMER, 0), true));
        // A bad key is only logged: the first REG_INFO entry ends with Invalid Key and scanning
        // goes on below.
        assertTrue(ShadowLog.getLogsForTag("REG_INFO").get(0).msg.endsWith("Invalid Key"));

        device.startScanning();
        // The dialog's preview view appears some time after startScanning, so all three conditions
        // are awaited together before findTexture is used on the decor view.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && CameraHost.findTexture(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextureView texture = CameraHost.findTexture(dialog.getWindow().getDecorView());
        Camera camera = CameraHost.openCamera(texture);

        // CameraHost.frame builds a frame for the given text, which the device reads back below as
        // a QR code with the same string.
        CameraHost.feed(camera, CameraHost.frame("HELLO CAMERA 11"));
        await(() -> !reads.isEmpty());
        ReadResult read = reads.get(0).getResultAt(0);
        assertTrue(read.isGoodRead());
        assertEquals("HELLO CAMERA 11", read.getReadString());
        assertEquals(Symbology.QR, read.getSymbology());
        // Sound, vibration and the redraw of the location overlay are all checked against this
        // first good read in NO_AIMER mode.
        assertEquals(15, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        View location = findByClass(texture.getParent(), "LocationOverlayView");
        assertNotNull(location);
        assertTrue(shadowOf(location).wasInvalidated());
        // The scan ends 10 ms after the read and the dialog goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Idling 20 ms covers the 10 ms delay, so a dialog still showing here would mean the scan
        // never ended.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void containerModeReadsThenStopAndTimeoutGiveBadReads() throws Exception {
        // PASSIVE_AIMER reads without vibrating; the key is given as an argument.
        TextureView texture = containerScan(CameraMode.PASSIVE_AIMER);
        // The ARG-KEY passed as an argument is judged invalid too, and the scan still reads below.
        assertTrue(ShadowLog.getLogsForTag("REG_INFO").get(0).msg.endsWith("Invalid Key"));
        Camera camera = CameraHost.openCamera(texture);
        CameraHost.feed(camera, CameraHost.frame("CONTAINER 42"));
        await(() -> !reads.isEmpty());
        assertEquals("CONTAINER 42", reads.get(0).getResultAt(0).getReadString());
        // In PASSIVE_AIMER mode the vibrator is not running after the read, unlike the 200 ms
        // recorded in NO_AIMER mode.
        assertFalse(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Idles past the 10 ms end of the first scan before the next startScanning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // A frame without a code, then a stop.
        device.startScanning();
        // Frames are fed only once the connector's scanState is PREVIEW, so this frame cannot
        // arrive before the new scan's preview runs.
        await(() -> CameraHost.connectorOf(texture).scanState == CameraConnector.State.PREVIEW);
        // A null text gives a frame with no code; the stop then ends the scan with a bad read as
        // the second entry.
        CameraHost.feed(camera, CameraHost.frame(null));
        device.stopScanning();
        await(() -> reads.size() == 2);
        assertFalse(reads.get(1).getResultAt(0).isGoodRead());

        // The scan timeout is set through the device's DataManSystem; one second of idling on the
        // main looper lets it fire, giving the third entry, a bad read.
        device.getDataManSystem().sendCommand("SET DECODER.MAX-SCAN-TIMEOUT 1");
        device.startScanning();
        await(() -> CameraHost.connectorOf(texture).scanState == CameraConnector.State.PREVIEW);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> reads.size() == 3);
        assertFalse(reads.get(2).getResultAt(0).isGoodRead());
    }

    /** A fixed-focus camera (no "auto" focus mode) still opens and reads. */
    @Test
    @Config(shadows = ShadowFixedFocusCamera.class)
    public void fixedFocusCameraReads() throws Exception {
        // ShadowFixedFocusCamera from this test's Config replaces the camera shadow for this test
        // only.
        TextureView texture = containerScan(CameraMode.NO_AIMER);
        CameraHost.feed(CameraHost.openCamera(texture), CameraHost.frame("FIXED FOCUS"));
        await(() -> !reads.isEmpty());
        assertEquals("FIXED FOCUS", reads.get(0).getResultAt(0).getReadString());
    }

    /** With DECODER.THREADS-USED 1, frames arriving while one decodes start no second decode. */
    @Test
    public void framesArrivingWhileDecodingKeepToTheThreadCap() throws Exception {
        TextureView texture = containerScan(CameraMode.NO_AIMER);
        // Sent before the camera opens and any frame arrives, so the one-thread limit holds in
        // every round.
        device.getDataManSystem().sendCommand("SET DECODER.THREADS-USED 1");
        Camera camera = CameraHost.openCamera(texture);
        // One frame without a code is reused for every feed in every round.
        byte[] frame = CameraHost.frame(null);
        for (int round = 0; round < 5; round++) {
            // Holding the decoder keeps each decode thread that starts waiting inside it.
            synchronized (BarcodeScanner.class) {
                for (int i = 0; i < 10; i++) {
                    CameraHost.feed(camera, frame);
                }
                // Runs whatever the feeds posted to the main looper before the test looks for
                // decode threads.
                shadowOf(Looper.getMainLooper()).idle();
                await(() -> threadsIn("com.lormebex.BarcodeScanner#MWBscanGrayscaleImage") > 0);
                // The pause gives any further decode threads time to start, so a count of exactly
                // 1 shows the cap held for all ten frames.
                Thread.sleep(100);
                assertEquals(1, threadsIn("com.lormebex.BarcodeScanner#MWBscanGrayscaleImage"));
            }
            // The prefix with a dollar sign matches any nested or anonymous class of
            // PreviewController; the next round starts only when no thread is still inside one.
            await(() -> threadsIn("com.solvilio.cmbsdk.PreviewController$") == 0);
        }
    }

    @Test
    public void connectWithoutPermissionFails() throws Exception {
        // With the permission flag false, connect returns a CameraPermissionException instead of
        // null.
        assertTrue(connect(ReaderDevice.getPhoneCameraDevice(activity, CameraMode.NO_AIMER, 0), false) instanceof CameraPermissionException);
    }

    /** Connects a reader in container mode and starts a scan; returns the preview's view. */
    private TextureView containerScan(int mode) throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Unlike dialog mode, the container and the licence key go to getPhoneCameraDevice as
        // arguments.
        connect(ReaderDevice.getPhoneCameraDevice(activity, mode, 0, container, "ARG-KEY"), true);
        device.startScanning();
        // The preview TextureView is added to the container only after startScanning, hence the
        // wait.
        await(() -> CameraHost.findTexture(container) != null);
        return CameraHost.findTexture(container);
    }

    /** Sets up the camera host, then connects the device; returns the error, or null. */
    private Throwable connect(ReaderDevice readerDevice, boolean granted) throws Exception {
        // CameraHost is set up before the device is stored and connected; granted decides the
        // camera permission that connect meets.
        CameraHost.setUp(activity.getApplication(), granted);
        device = readerDevice;
        // Registered before connect, so every read the device reports lands in reads.
        TestHarness.onReadResults(device, reads::add);
        return TestHarness.connect(device);
    }

    /**
     * Depth-first search that returns the first view whose simple class name matches, or null;
     * root is an Object because getParent may give a ViewParent that is not a View, and such a
     * root yields null.
     */
    private static View findByClass(Object root, String simpleName) {
        if (root instanceof View && root.getClass().getSimpleName().equals(simpleName)) {
            return (View) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByClass(((ViewGroup) root).getChildAt(i), simpleName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Live threads with a frame in a method whose class#name starts with prefix. */
    private static long threadsIn(String prefix) {
        // Counts threads, not frames: a thread with several matching frames on its stack counts
        // once.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> (f.getClassName() + "#" + f.getMethodName()).startsWith(prefix))).count();
    }
}
