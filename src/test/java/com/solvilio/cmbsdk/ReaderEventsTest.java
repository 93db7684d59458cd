/*
 * Drives a DataManSystem over a StandInReader to check how reader output reaches the system's
 * listeners: the results of a trigger, status events and bytes outside the protocol, the live
 * image stream, the heartbeat and batched commands. setUp builds a fresh system per test and
 * tearDown disconnects it before closing the reader. Tests wait with await for what must arrive
 * and run pump for a fixed time when they must show that nothing more arrives. The commands the
 * reader recorded, read through getCommands, are the evidence of what the system sent and in what
 * order.
 */
package com.solvilio.cmbsdk;

import static com.solvilio.cmbsdk.TestHarness.await;
import static com.solvilio.cmbsdk.TestHarness.connect;
import static com.solvilio.cmbsdk.TestHarness.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInReader;

/** DataManSystem over the stand-in reader: results and events, live image, heartbeat, batch. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReaderEventsTest {
    private final StandInReader reader = new StandInReader();
    private DataManSystem system;

    @Before
    public void setUp() throws Exception {
        system = TestHarness.overStandIn(reader);
    }

    @After
    public void tearDown() throws Exception {
        system.disconnect();
        reader.close();
    }

    @Test
    public void j4EachResultOfATriggerReachesItsListener() throws Exception {
        Map<String, Object> got = new HashMap<>();
        List<String> progress = new ArrayList<>();
        system.setOnReadStringArrivedListener((s, id, text) -> got.put("read", id + ":" + text));
        system.setOnXmlResultArrivedListener((s, id, xml) -> got.put("xml", id + ":" + xml));
        system.setOnXmlStatisticsArrivedListener((s, xml) -> got.put("stats", xml));
        system.setOnImageDataArrivedListener((s, id, bytes) -> got.put("bytes", bytes));
        system.setOnImageArrivedListener((s, id, bitmap) -> got.put("bitmap", id + ":" + bitmap.getWidth()));
        system.setOnImageGraphicsArrivedListener((s, id, svg) -> got.put("svg", id + ":" + svg));
        system.setOnTrainingResultArrivedListener((s, text) -> got.put("training", text));
        system.setOnCodeQualityDataArrivedListener((s, data) -> got.put("quality", data));
        system.setOnBinaryDataTransferProgressListener((s, dir, length, done) -> progress.add(dir + " " + done + "/" + length));
        // Selects every result type except NONE and XML_CONTENT, so one trigger yields all eight
        // kinds of result the map collects.
        system.setResultTypes(EnumSet.complementOf(EnumSet.of(ResultType.NONE, ResultType.XML_CONTENT)));
        connect(system);

        // The read string holds a bar, a backslash and CR LF, all characters DmccParser decodes
        // from escapes, and the listener must get them back unchanged.
        reader.setReadString("A|B\\C\r\n");
        system.sendCommand("TRIGGER ON");
        // got is a map, so it reaches size 8 only once each of the eight keys has been set.
        await(() -> got.size() == 8);
        assertEquals("1:A|B\\C\r\n", got.get("read"));
        assertTrue(((String) got.get("xml")).matches("(?s)1:<\\?xml.*<result id=\"1\".*QR.*</result>"));
        assertTrue(((String) got.get("stats")).contains("<good_reads>1</good_reads>"));
        byte[] image = (byte[]) got.get("bytes");
        assertEquals("BM", new String(image, 0, 2, StandardCharsets.US_ASCII));
        // The value is the result id 1, then the decoded bitmap's width of 16.
        assertEquals("1:16", got.get("bitmap"));
        assertEquals("1:<svg id=\"1\"><g id=\"1\"></g></svg>", got.get("svg"));
        assertEquals("<training id=\"1\">trained</training>", got.get("training"));
        assertEquals("<quality id=\"1\"><grade>A</grade></quality>", got.get("quality"));
        // Progress is checked at both ends of the incoming image transfer: 0 bytes done and all
        // bytes done.
        assertTrue(progress.contains("Incoming 0/" + image.length));
        assertTrue(progress.contains("Incoming " + image.length + "/" + image.length));

        // With setExpectReadStringAsResponse the read string comes as bytes, decoded with the charset.
        got.clear();
        system.setResultTypes(EnumSet.of(ResultType.READ_STRING));
        // The second trigger's read string now comes as bytes, and the UTF-8 charset decodes its
        // non-ASCII letters; its id is 2 as the second trigger.
        system.setExpectReadStringAsResponse(true);
        system.setCharset(StandardCharsets.UTF_8);
        reader.setBinaryReadString(true);
        reader.setReadString("Grüße\r\n");
        system.sendCommand("TRIGGER ON");
        await(() -> got.containsKey("read"));
        assertEquals("2:Grüße\r\n", got.get("read"));
    }

    @Test
    public void j4StatusEventsAndOffProtocolBytesReachTheirListeners() throws Exception {
        List<String> got = new ArrayList<>();
        system.setOnSystemWentOnlineListener(s -> got.add("online"));
        system.setOnSystemWentOfflineListener(s -> got.add("offline"));
        system.setOnStatusEventArrivedListener((s, xml) -> got.add(xml));
        system.setOnOffProtocolByteReceivedListener((s, b) -> got.add("byte " + (char) b));
        connect(system);

        // The two status words differ in case and both are recognised; busy is neither, so it
        // reaches the status-event listener as XML, and the asserted order shows the loose bytes
        // arrive between the events in the order sent.
        reader.sendStatusEvent("online");
        reader.sendStatusEvent("OffLine");
        reader.send("?!".getBytes(StandardCharsets.US_ASCII));
        reader.sendStatusEvent("busy");
        await(() -> got.size() == 5);
        assertEquals(Arrays.asList("online", "offline", "byte ?", "byte !",
                "<event><connection><status>busy</status></connection></event>"), got);
    }

    @Test
    public void j5LiveImageStreamsBitmapsUntilDisabledAndARefusedModeGivesOneNull() throws Exception {
        List<Bitmap> images = new ArrayList<>();
        connect(system);
        system.enableLiveImage(ImageFormat.JPEG, ImageSize.QUARTER, ImageQuality.MEDIUM, (s, bitmap) -> images.add(bitmap));
        // At least three images show the stream keeps requesting after the first one.
        await(() -> images.size() >= 3);
        system.disableLiveImage();
        await(() -> reader.getCommands().contains("SET LIVEIMG.MODE 0"));
        // Waits out any request still on its way after the mode was switched off, so the counts
        // below are final.
        pump(300);
        // One Bitmap per request, and no request after the mode was switched off.
        assertEquals(count("LIVEIMG.SEND 1 1 50"), images.size());
        // Every image in the stream has the same width, 32, for the settings chosen above.
        for (Bitmap image : images) assertEquals(32, image.getWidth());
        // The mode-off command is the last one recorded, so no send request followed it.
        assertEquals("SET LIVEIMG.MODE 0", last(reader.getCommands()));

        images.clear();
        // The mode command now fails with status 104, so the listener gets a single null and the
        // send request for these settings never goes out.
        reader.failWith("SET LIVEIMG.MODE", 104);
        system.enableLiveImage(ImageFormat.BITMAP, ImageSize.FULL, ImageQuality.LOW, (s, bitmap) -> images.add(bitmap));
        await(() -> !images.isEmpty());
        pump(300);
        assertEquals(1, images.size());
        assertNull(images.get(0));
        assertEquals(0, count("LIVEIMG.SEND 0 0 20"));
    }

    @Test
    public void j6HeartbeatBeatsReportsASilentReaderAndStopsWhenDisabled() throws Exception {
        AtomicInteger missed = new AtomicInteger();
        system.setOnHeartbeatResponseMissedListener(s -> missed.incrementAndGet());
        connect(system);
        // While the reader answers, at least two GET DEVICE.TYPE beats arrive and none counts as
        // missed.
        system.enableHeartbeat(200);
        await(() -> count("GET DEVICE.TYPE") >= 2);
        assertEquals(0, missed.get());

        // A silent reader leaves a beat unanswered, which the missed listener counts.
        reader.setSilent(true);
        await(() -> missed.get() >= 1);
        system.disableHeartbeat();
        pump(400); // lets a beat already on its way time out
        // The count taken after the first pump must not grow over the next 600 ms, showing no beat
        // is sent once the heartbeat is disabled.
        int beats = count("GET DEVICE.TYPE");
        pump(600);
        assertEquals(beats, count("GET DEVICE.TYPE"));
        assertFalse(system.isHeartbeatEnabled());
    }

    @Test
    public void j7BatchSendsEachCommandAfterThePreviousReplyThenCompletes() throws Exception {
        AtomicInteger done = new AtomicInteger();
        connect(system);
        int before = reader.getCommands().size();
        // The 300 ms timeout keeps the wait on the unanswered first command short.
        system.setTimeout(300);
        reader.setSilent(true);
        system.sendBatchCommands(Arrays.asList("SET SYMBOL.QR ON", "NO.SUCH-COMMAND", "GET SYMBOL.QR"),
                s -> done.incrementAndGet());
        // Only one command past the count taken before the batch reaches the silent reader.
        await(() -> reader.getCommands().size() == before + 1);
        pump(100);
        // The silent reader holds the batch at its first command until that one times out.
        assertEquals(before + 1, reader.getCommands().size());
        // Once the reader answers again, the other two commands follow without the first being
        // resent; the failing NO.SUCH-COMMAND does not stop the batch, and the completion listener
        // runs once.
        reader.setSilent(false);
        await(() -> done.get() == 1);
        List<String> commands = reader.getCommands();
        assertEquals(Arrays.asList("SET SYMBOL.QR ON", "NO.SUCH-COMMAND", "GET SYMBOL.QR"),
                commands.subList(before, commands.size()));
    }

    /**
     * Counts exact matches only, so the same command with other arguments is not counted.
     */
    private int count(String command) {
        int n = 0;
        for (String c : reader.getCommands()) if (c.equals(command)) n++;
        return n;
    }

    /**
     * Throws on an empty list; the one call comes only after the reader has recorded commands.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
