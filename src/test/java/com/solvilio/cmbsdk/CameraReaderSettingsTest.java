/*
 * Checks DMCC settings on the phone-camera reader. Each SET and GET is sent and its answer
 * compared, with errors turned into status numbers by answer. The tests then read the connector's
 * fields to see that values arrived. Systems come either from ReaderDevice.getPhoneCameraDevice or
 * directly from a CameraConnector; each goes into systems for tearDown, and system holds the last
 * one made, which answer talks to. Still images decoded with IMAGE.LOAD show the effect of
 * symbology, image, multicode and statistics settings.
 */
package com.solvilio.cmbsdk;

import static com.solvilio.cmbsdk.TestHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import app.camera.CameraPreview;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lormebex.BarcodeScanner;
import com.solvilio.cmbsdk.CommandBase.CommandName;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.exceptions.InvalidCommandException;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;
import com.solvilio.cmbsdk.exceptions.ParameterRejectedException;
import com.solvilio.cmbsdk.readerdevice.ReadResult;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

/** DMCC settings on the phone-camera reader, through sendCommand and the ReaderDevice calls. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CameraReaderSettingsTest {
    /**
     * Every system made during a test, so all are disconnected and not just the last.
     */
    private final List<DataManSystem> systems = new ArrayList<>();
    private Activity activity;
    private DataManSystem system;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraHost.setUp(activity.getApplication(), true);
    }

    @After
    public void tearDown() throws Exception {
        // The decoder's settings are static, shared with later tests.
        if (system != null && system.isConnected()) {
            // Restores the defaults through the last system before any system is disconnected.
            answer("DEVICE.DEFAULT");
        }
        for (DataManSystem s : systems) {
            s.disconnect();
        }
    }

    @Test
    public void cameraDeviceAppliesSymbologiesOutputsLightsBeepBatteryAndReset() throws Exception {
        ReaderDevice device = ReaderDevice.getPhoneCameraDevice(activity, 0, 0);
        AtomicReference<ReadResults> read = new AtomicReference<>();
        TestHarness.onReadResults(device, read::set);
        assertNull(TestHarness.connect(device));
        system = device.getDataManSystem();
        systems.add(system);
        // A 200-pixel QR code holding "hello" as a PNG, reused for each load below.
        byte[] qr = CameraHost.still(new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 200, 200), "png");

        // A disabled symbology reads back OFF and is no longer read.
        assertEquals(Boolean.FALSE, symbology(device, Symbology.QR, false));
        assertEquals(Boolean.FALSE, symbology(device, Symbology.QR, null));
        // The code is still in the image, but with QR off the load gives a bad read.
        assertFalse(load(qr, read).getResultAt(0).isGoodRead());
        assertEquals(Boolean.TRUE, symbology(device, Symbology.QR, true));
        assertEquals(Boolean.TRUE, symbology(device, Symbology.QR, null));

        // Image (PNG, halved) and graphics come with the result.
        device.enableImage(true);
        device.enableImageGraphics(true);
        answer("SET IMAGE.FORMAT 2");
        answer("SET IMAGE.SIZE 1");
        // This good read carries the image and its graphics.
        ReadResult result = load(qr, read).getResultAt(0);
        assertTrue(result.isGoodRead());
        assertEquals("hello", result.getReadString());
        assertEquals(Symbology.QR, result.getSymbology());
        assertEquals(120, result.getImage().getWidth());
        // 0x89 is the first byte of the PNG signature, so the image data is the encoded PNG.
        assertEquals((byte) 0x89, result.getImageData()[0]);
        // The graphics string is the assert message, so a failure shows it.
        assertTrue(result.getImageGraphics(), result.getImageGraphics().contains("<polygon class=\"result\""));
        assertTrue(result.getXml().contains("GOOD READ"));

        // Lights are stored while there is no preview.
        AtomicReference<Boolean> lights = new AtomicReference<>();
        device.setLightsOn(true, (d, on, error) -> lights.set(error == null ? on : null));
        await(() -> lights.get() != null);
        // Cleared so the next wait sees only the isLightsOn reply.
        lights.set(null);
        device.isLightsOn((d, on, error) -> lights.set(on));
        await(() -> lights.get() != null);
        // The stored value reads back as on with no preview running.
        assertTrue(lights.get());

        device.beep();
        await(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        // The beep is played through a ToneGenerator; the type of the first tone played is
        // checked.
        assertEquals(15, ShadowToneGenerator.getPlayedTones().get(0).type());

        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        AtomicReference<Integer> battery = new AtomicReference<>();
        device.getDeviceBatteryLevel((d, level, error) -> battery.set(error == null ? level : -1));
        await(() -> battery.get() != null);
        assertEquals(90, (int) battery.get());

        AtomicReference<Object> reset = new AtomicReference<>();
        device.resetConfig((d, error) -> reset.set(error == null ? "reset" : error));
        await(() -> reset.get() != null);
        assertEquals("reset", reset.get());
        // resetConfig undid the IMAGE.FORMAT 2 and the lights set above.
        assertEquals("1", answer("GET IMAGE.FORMAT"));
        assertEquals("OFF", answer("GET LIGHT.INTERNAL-ENABLE"));
    }

    @Test
    public void settingsCheckTheirRangesAnswerWithTheirStatusesAndReachTheConnector() throws Exception {
        CameraConnector camera = connect();
        // Each row is a command and its expected answer: an empty string for success, or the
        // status from answer (101 invalid command, 102 invalid parameter, 104 rejected). Rows run
        // in order, so later GETs and the field checks below see earlier SETs.
        String[][] table = {
                {"SET DECODER.EFFORT 6", "102"}, {"SET DECODER.EFFORT 4", ""}, {"GET DECODER.EFFORT", "4"},
                {"SET TRIGGER.TYPE 3", "102"}, {"SET TRIGGER.TYPE 5", ""}, {"GET TRIGGER.TYPE", "5"},
                {"SET BEEP.GOOD 4 1", "102"}, {"SET BEEP.GOOD 2 0", ""}, {"GET BEEP.GOOD", "2 0"},
                {"SET VIBRATION.GOOD OFF", ""}, {"GET VIBRATION.GOOD", "OFF"},
                {"SET CAMERA.ZOOM 3", "102"}, {"SET CAMERA.ZOOM 2", ""}, {"GET CAMERA.ZOOM", "2"},
                {"SET CAMERA.ZOOM-PERCENT 400 200", "102"}, {"SET CAMERA.ZOOM-PERCENT 200 400", ""},
                {"SET FOCUS.FOCUSTIME 11", "102"}, {"SET FOCUS.FOCUSTIME 5", ""}, {"GET FOCUS.FOCUSTIME", "5"},
                {"SET LIGHT.INTERNAL-ENABLE ON", ""}, {"GET LIGHT.INTERNAL-ENABLE", "ON"},
                {"SET DECODER.MAX-SCAN-TIMEOUT 121", "102"}, {"SET DECODER.MAX-SCAN-TIMEOUT 30", ""},
                {"SET DEVICE.ID 7", ""}, {"GET DEVICE.ID", "7"}, {"SET DEVICE.FIRMWARE-VER 1", "101"},
                // A group maximum may not exceed the total; lowering the total pulls it down.
                {"SET MULTICODE.MAX-NUMBER-OF-CODES 1 3", "104"}, {"SET MULTICODE.NUMBER-OF-CODES 4", ""},
                {"SET MULTICODE.MAX-NUMBER-OF-CODES 1 3", ""}, {"SET MULTICODE.NUMBER-OF-CODES 2", ""},
                {"GET MULTICODE.MAX-NUMBER-OF-CODES 1", "2"}, {"SET MULTICODE.MAX-NUMBER-OF-CODES 4 1", "102"},
                {"SET DATA.RESULT-TYPE 32", "102"}, {"SET SYMBOL.C11 ON", "101"}, {"SET DEVICE.TYPE 1", "101"},
                {"GET NO.SUCH-SETTING", "101"}, {"BEEP x y", "102"}, {"GET BATTERY.CHARGE", "102"},
                {"SET DEVICE.NAME \"Till 3\"", ""}, {"GET DEVICE.NAME", "Till 3"}};
        for (String[] row : table) {
            // The command is the message, so a failing row names itself.
            assertEquals(row[0], row[1], answer(row[0]));
        }
        assertEquals(4, camera.decoderEffort);
        assertEquals(5, camera.scanMode);
        assertEquals(2, camera.beepCount);
        assertEquals(0, camera.beepType);
        assertFalse(camera.vibrateOnRead);
        assertEquals(2, camera.zoomMode);
        assertEquals(200, camera.zoomLow);
        assertEquals(400, camera.zoomHigh);
        // FOCUS.FOCUSTIME 5 arrives as 5 * 1000 ms in a static field of CameraPreview.
        assertEquals(5000, CameraPreview.focusIntervalMs);
        assertTrue(camera.torchEnabled);
        // MAX-SCAN-TIMEOUT 30 gives 30 * 1000 = 30000 ms.
        assertEquals(30000, camera.timeoutMs);
        // Group 1's maximum was set to 3, then pulled down to 2 when the total was lowered to 2.
        assertEquals(2, camera.maxCodes1);
        // Bit 256 of MWBgetFlags(0) must be set after the rows above.
        assertEquals(256, BarcodeScanner.MWBgetFlags(0) & 256);

        // DEVICE.DEFAULT rebuilds the name and keeps the framing; frames with extra header data pass.
        answer("DEVICE.DEFAULT");
        // DEVICE.DEFAULT replaced the name "Till 3" with one starting "MX-".
        assertTrue(answer("GET DEVICE.NAME").startsWith("MX-"));
        system.setExtraHeaderData("till");
        // With extra header data set on the system, commands still get their answers.
        assertEquals("MX-Mobile", answer("GET DEVICE.TYPE"));
    }

    @Test
    public void everySupportedSettingIsHandledByItsOrdinalGroup() throws Exception {
        connect();
        // Each readable name is set to its own default values and then read back.
        for (CommandName name : CommandName.values()) {
            if (!name.isReadable()) {
                continue;
            }
            StringBuilder set = new StringBuilder("SET " + name.getName());
            for (int value : name.getDefaultValues()) {
                set.append(' ').append(value);
            }
            assertEquals(set.toString(), "", answer(set.toString()));
            // MULTICODE_MAX_NUMBER_OF_CODES is read per group, so group 0 is named.
            String get = "GET " + name.getName() + (name == CommandName.MULTICODE_MAX_NUMBER_OF_CODES ? " 0" : "");
            String value = answer(get);
            // The pattern matches exactly 101, 102 and 104, the statuses answer gives for errors;
            // an empty answer also fails.
            assertFalse(get + " -> " + value, value.isEmpty() || value.matches("10[124]"));
        }
    }

    @Test
    public void multipleCodesArriveTogetherWithinTheirGroupLimits() throws Exception {
        connect();
        AtomicReference<String> text = new AtomicReference<>();
        AtomicReference<String> xml = new AtomicReference<>(), stats = new AtomicReference<>();
        system.setOnReadStringArrivedListener((s, id, readString) -> text.set(readString));
        system.setOnXmlResultArrivedListener((s, id, result) -> xml.set(result));
        system.setOnXmlStatisticsArrivedListener((s, statistics) -> stats.set(statistics));
        answer("SET DATA.RESULT-TYPE 7");
        BitMatrix a = new QRCodeWriter().encode("first", BarcodeFormat.QR_CODE, 160, 160);
        BitMatrix b = new QRCodeWriter().encode("second", BarcodeFormat.QR_CODE, 160, 160);
        // Both 160-pixel codes go into one 360x160 matrix: the first at columns 0..159, the second
        // shifted by 200 to 200..359, leaving a 40-column gap.
        BitMatrix both = new BitMatrix(360, 160);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                if (a.get(x, y)) both.set(x, y);
                if (b.get(x, y)) both.set(x + 200, y);
            }
        }
        byte[] image = CameraHost.still(both, "png");

        answer("SET MULTICODE.NUMBER-OF-CODES 2");
        answer("SET MULTICODE.MAX-NUMBER-OF-CODES 2 2");
        // With two codes allowed in total and in group 2, both are read and joined with CRLF.
        assertEquals("first\r\nsecond", load(image, text));

        // At most one code of the QR group: the set is incomplete, unless partial sets are allowed.
        answer("SET MULTICODE.MAX-NUMBER-OF-CODES 2 1");
        // The set is incomplete, so the read string is empty.
        assertEquals("", load(image, text));
        answer("SET MULTICODE.ALLOW-PARTIAL ON");
        // With partial sets allowed, only the first code comes back.
        assertEquals("first", load(image, text));
        assertTrue(xml.get().contains("GOOD READ"));
        // The statistics count two good reads (the full set and the partial one) and the empty
        // load as one bad read.
        await(() -> stats.get() != null && stats.get().contains("<good_reads>2</good_reads>"));
        assertTrue(stats.get().contains("<bad_reads>1</bad_reads>"));
    }

    @Test
    public void configSaveIsRestoredByLoadCameraConfigAndConfigDefaultDropsIt() throws Exception {
        connect();
        for (String command : new String[]{"SET DECODER.EFFORT 5", "SET MULTICODE.NUMBER-OF-CODES 3",
                "SET MULTICODE.MAX-NUMBER-OF-CODES 1 2", "SET IMAGE.QUALITY 80", "CONFIG.SAVE"}) {
            // Each command, CONFIG.SAVE included, must answer with an empty payload.
            assertEquals(command, "", answer(command));
        }

        CameraConnector second = connect();
        // A fresh system starts with effort 2 until loadCameraConfig applies the saved value.
        assertEquals("2", answer("GET DECODER.EFFORT"));
        system.loadCameraConfig();
        assertEquals("5", answer("GET DECODER.EFFORT"));
        assertEquals("80", answer("GET IMAGE.QUALITY"));
        assertEquals("2", answer("GET MULTICODE.MAX-NUMBER-OF-CODES 1"));
        // The saved total of 3 reached the new connector's field.
        assertEquals(3, second.numberOfCodes);

        // CONFIG.DEFAULT resets the current settings and drops the saved config, so the later
        // loadCameraConfig brings back nothing.
        answer("CONFIG.DEFAULT");
        assertEquals("2", answer("GET DECODER.EFFORT"));
        CameraConnector third = connect();
        system.loadCameraConfig();
        assertEquals("2", answer("GET DECODER.EFFORT"));
        // Group 1's maximum is 1 again, and the connector's total is 1.
        assertEquals("1", answer("GET MULTICODE.MAX-NUMBER-OF-CODES 1"));
        assertEquals(1, third.numberOfCodes);
    }

    /** A camera reader as DataManSystemFactory builds it, connected; it becomes the current system. */
    private CameraConnector connect() throws Exception {
        // Each call makes a new connector and system. Earlier ones stay connected in systems until
        // tearDown.
        CameraConnector camera = new CameraConnector(activity, 0, 0);
        system = new DataManSystem(camera);
        systems.add(system);
        TestHarness.connect(system);
        return camera;
    }

    /** Sets (or with null asks) a symbology through the ReaderDevice call; returns what it reports. */
    private Boolean symbology(ReaderDevice device, Symbology symbology, Boolean enable) throws Exception {
        AtomicReference<Object> reply = new AtomicReference<>();
        // Stores the error if there is one, else the reported state; any non-null value ends the
        // wait, and only a Boolean passes the cast below.
        ReaderDevice.OnSymbologyListener listener = (d, s, enabled, error) -> reply.set(error != null ? error : enabled);
        if (enable == null) {
            device.isSymbologyEnabled(symbology, listener);
        } else {
            device.setSymbologyEnabled(symbology, enable, listener);
        }
        await(() -> reply.get() != null);
        return (Boolean) reply.get();
    }

    /** Loads a still image and waits for what it gives to arrive. */
    private <T> T load(byte[] image, AtomicReference<T> arrived) throws Exception {
        // Cleared first, so a value left from an earlier load cannot end the wait.
        arrived.set(null);
        // The load answers with an empty payload; what it decodes arrives through the listener
        // passed in.
        assertEquals("", answer("IMAGE.LOAD " + image.length, image));
        await(() -> arrived.get() != null);
        return arrived.get();
    }

    private String answer(String command) throws Exception {
        return answer(command, null);
    }

    /** The reply's payload, or the status number of the error it gave. */
    private String answer(String command, byte[] data) throws Exception {
        try {
            // sendSync waits up to 10000 ms, and its errors come wrapped in an ExecutionException.
            return TestHarness.sendSync(system, command, data, 10000).getPayLoad();
        } catch (ExecutionException e) {
            // Slot i maps to status 101 + i: InvalidCommandException 101,
            // InvalidParameterException 102, ParameterRejectedException 104. The null slot holds
            // the numbering in place.
            Class<?>[] errors = {InvalidCommandException.class, InvalidParameterException.class, null, ParameterRejectedException.class};
            for (int i = 0; i < errors.length; i++) {
                if (e.getCause().getClass() == errors[i]) {
                    return String.valueOf(101 + i);
                }
            }
            // Any other cause is rethrown unchanged.
            throw e;
        }
    }
}
