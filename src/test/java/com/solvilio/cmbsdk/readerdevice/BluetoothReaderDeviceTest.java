/*
 * Runs a Bluetooth ReaderDevice over Robolectric's shadow Bluetooth stack, with the RFCOMM
 * socket's two streams piped to a StandInReader that answers the SDK's commands. setUp makes the
 * device for a fixed address and records every listener callback in events. Each test then calls
 * connect, which may bond the device first, wires the pipes and waits for the attempt to complete.
 * Assertions compare the commands and settings the reader saw with the device's callbacks and
 * errors, and tearDown disconnects.
 */
package com.solvilio.cmbsdk.readerdevice;

import static com.solvilio.cmbsdk.TestHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.solvilio.cmbsdk.TestHarness;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.exceptions.BTDeviceNotPairedException;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;
import com.solvilio.cmbsdk.exceptions.SystemOfflineException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.StandInReader;

/** A Bluetooth ReaderDevice on a bonded device whose RFCOMM socket is joined to the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BluetoothReaderDeviceTest {
    /**
     * One daemon thread, shared by all tests, for delayed flushes; being a daemon, a pending flush
     * cannot keep the JVM alive.
     */
    private static final ScheduledExecutorService FLUSHER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pipe flusher");
        t.setDaemon(true);
        return t;
    });
    /**
     * JUnit makes a new test instance for each method, so each test gets a fresh reader and events
     * list.
     */
    final StandInReader reader = new StandInReader();
    /** Everything the listeners receive, in order. */
    final List<Object> events = new CopyOnWriteArrayList<>();
    BluetoothDevice device;
    ReaderDevice readerDevice;

    @Before
    public void setUp() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        readerDevice = ReaderDevice.getBluetoothReaderDevice(RuntimeEnvironment.getApplication(), device);
        // The listener appends states, results and availabilities as they arrive, so tests can
        // check order, such as Connecting before Connected.
        readerDevice.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onConnectionStateChanged(ReaderDevice d) { events.add(d.getConnectionState()); }

            @Override
            public void onReadResultReceived(ReaderDevice d, ReadResults results) { events.add(results); }

            @Override
            public void onAvailabilityChanged(ReaderDevice d) { events.add(d.getAvailability()); }
        });
    }

    @After
    public void tearDown() {
        // Runs even when connect failed or was never called, as in
        // availabilityFollowsTheBondState.
        readerDevice.disconnect();
    }

    /** Pairs the device, joins its socket to the stand-in and connects; returns the error, or null. */
    Throwable connect(boolean bonded) throws Exception {
        // Left unbonded, the connect attempt fails with BTDeviceNotPairedException, which
        // unpairedOrUnreachableDeviceFailsToConnect relies on.
        if (bonded) shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket pipes = shadowOf(socket);
        // The SDK never flushes, and an unflushed pipe wakes its reader only once a second. The
        // flush comes a little later: a command is registered for its reply only after its write.
        PipedInputStream sdkOutput = new PipedInputStream(1 << 16);
        pipes.setOutputStream(new PipedOutputStream(sdkOutput) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                // Each write schedules its own flush 50 ms later; it is written as a Callable
                // returning null because flush throws IOException, which a Runnable could not.
                FLUSHER.schedule(() -> { flush(); return null; }, 50, TimeUnit.MILLISECONDS);
            }
        });
        // StandInReader reads what the SDK writes from sdkOutput and feeds its replies into the
        // socket's input stream.
        reader.start(sdkOutput, pipes.getInputStreamFeeder());
        return TestHarness.connect(readerDevice);
    }

    @Test
    public void bluetoothReaderConnectsScansAndAnswersEachCall() throws Exception {
        assertNull(connect(true));
        assertEquals(ConnectionState.Connected, readerDevice.getConnectionState());
        assertEquals(DataManDeviceClass.Bluetooth, readerDevice.getDeviceClass());
        // The connect sequence must have sent at least these two commands, in any order.
        assertTrue(reader.getCommands().containsAll(List.of("SET DATA.RESULT-TYPE 2", "GET DEVICE.TYPE")));
        await(() -> events.contains(ConnectionState.Connected));
        // The first recorded event is Connecting, so Connecting was reported before Connected.
        assertEquals(ConnectionState.Connecting, events.get(0));

        readerDevice.startScanning();
        // Waits until the latest event is a ReadResults; STANDIN-0001 is the read string the
        // reader answers a trigger with.
        await(() -> events.get(events.size() - 1) instanceof ReadResults);
        assertEquals("STANDIN-0001", ((ReadResults) events.get(events.size() - 1)).getResultAt(0).getReadString());
        readerDevice.stopScanning();
        readerDevice.beep();
        // stopScanning and beep take no callback, so the test waits for their commands to reach
        // the reader.
        await(() -> reader.getCommands().containsAll(List.of("TRIGGER ON", "TRIGGER OFF", "BEEP 1 1")));

        // got[0] holds each result and doubles as the done flag, so it is reset to null before
        // every call; got[1] keeps the battery error.
        Object[] got = new Object[2];
        readerDevice.getDeviceBatteryLevel((d, level, error) -> { got[0] = level; got[1] = error; });
        await(() -> got[0] != null);
        assertEquals(85, got[0]);
        assertNull(got[1]);

        got[0] = null;
        readerDevice.setSymbologyEnabled(Symbology.QR, false, (d, sym, on, error) -> got[0] = on);
        await(() -> got[0] != null);
        // The setting is checked on the reader's side, then read back through isSymbologyEnabled.
        assertEquals("OFF", reader.getSetting("SYMBOL.QR"));
        got[0] = null;
        readerDevice.isSymbologyEnabled(Symbology.QR, (d, sym, on, error) -> got[0] = on);
        await(() -> got[0] != null);
        assertEquals(false, got[0]);

        got[0] = null;
        readerDevice.setLightsOn(false, (d, on, error) -> got[0] = "set");
        await(() -> got[0] != null);
        // setLightsOn(false) shows up as LIGHT.INTERNAL-ENABLE OFF on the reader.
        assertEquals("OFF", reader.getSetting("LIGHT.INTERNAL-ENABLE"));
        got[0] = null;
        readerDevice.resetConfig((d, error) -> got[0] = error == null ? "reset" : error);
        await(() -> got[0] != null);
        assertEquals("reset", got[0]);
        got[0] = null;
        readerDevice.isLightsOn((d, on, error) -> got[0] = on);
        await(() -> got[0] != null);
        // isLightsOn reports true after the reset, so resetConfig restored the lights setting that
        // was just turned off.
        assertEquals(true, got[0]);
    }

    @Test
    public void refusedCommandsReachTheirListenersWithTheError() throws Exception {
        connect(true);
        // failWith makes the reader refuse commands beginning with the given text with that
        // status, so one prefix such as "SET SYMBOL" covers the QR variant.
        reader.failWith("GET BATTERY.CHARGE", 105);
        reader.failWith("SET SYMBOL", 102);
        reader.failWith("GET SYMBOL", 102);
        reader.failWith("SET LIGHT", 102);
        reader.failWith("GET LIGHT", 102);
        reader.failWith("CONFIG.DEFAULT", 102);
        List<Object> errors = new CopyOnWriteArrayList<>();
        // All six requests go out without waiting; each listener adds exactly one entry, the
        // error, or "on" when a value came back.
        readerDevice.getDeviceBatteryLevel((d, level, error) -> errors.add(error));
        readerDevice.setSymbologyEnabled(Symbology.QR, true, (d, sym, on, error) -> errors.add(error));
        readerDevice.isSymbologyEnabled(Symbology.QR, (d, sym, on, error) -> errors.add(on ? "on" : error));
        readerDevice.setLightsOn(true, (d, on, error) -> errors.add(error));
        readerDevice.isLightsOn((d, on, error) -> errors.add(on == null ? error : "on"));
        readerDevice.resetConfig((d, error) -> errors.add(error));
        await(() -> errors.size() == 6);
        // Replies come back in request order, so the battery error comes first: status 105 arrives
        // as SystemOfflineException and 102 as InvalidParameterException.
        assertEquals(SystemOfflineException.class, errors.get(0).getClass());
        for (Object error : errors.subList(1, 6)) assertEquals(InvalidParameterException.class, error.getClass());
    }

    @Test
    public void unpairedOrUnreachableDeviceFailsToConnect() throws Exception {
        assertEquals(BTDeviceNotPairedException.class, connect(false).getClass());
        assertEquals(ConnectionState.Disconnected, readerDevice.getConnectionState());
        // The last state reported to the listener must match the device's own Disconnected state.
        assertEquals(ConnectionState.Disconnected, events.get(events.size() - 1));

        // Bonded but out of range: each connect hangs until the timeout closes the socket.
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).blockConnect();
        // A 300 ms timeout makes the blocked connect give up quickly, and that attempt fails with
        // an IOException.
        readerDevice.getDataManSystem().setTimeout(300);
        assertEquals(IOException.class, connect(true).getClass());
        assertEquals(ConnectionState.Disconnected, readerDevice.getConnectionState());
    }

    @Test
    public void availabilityFollowsTheBondState() {
        // Before any bonding the device is UNAVAILABLE.
        assertEquals(ReaderDevice.Availability.UNAVAILABLE, readerDevice.getAvailability());
        assertTrue(readerDevice.startAvailabilityListening());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // The broadcast reaches the receiver only when the main looper runs, and it yields exactly
        // one AVAILABLE event.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(ReaderDevice.Availability.AVAILABLE), events);

        readerDevice.stopAvailabilityListening();
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        // The broadcast after stopAvailabilityListening adds no event, yet getAvailability still
        // reads the current bond state and returns UNAVAILABLE.
        assertEquals(1, events.size());
        assertEquals(ReaderDevice.Availability.UNAVAILABLE, readerDevice.getAvailability());
    }
}
