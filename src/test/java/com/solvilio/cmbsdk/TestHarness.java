package com.solvilio.cmbsdk;

import static org.junit.Assert.assertTrue;

import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.Reference;
import java.net.InetAddress;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.StandInReader;

/**
 * What the tests share while the main looper is paused: waiting on it, and connecting, asking and
 * listening to readers whose replies and callbacks run there.
 */
public final class TestHarness {
    private TestHarness() {
    }

    /** Pumps the main looper until done holds (reader, decode and worker threads run meanwhile). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** Pumps the main looper for about ms milliseconds. */
    public static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end);
    }

    /** A network DataManSystem for the stand-in reader on loopback, not yet connected. */
    public static DataManSystem overStandIn(StandInReader reader) throws Exception {
        // Built on the test thread: its Handlers parse replies on the (paused) main looper.
        return DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), reader.listen());
    }

    /** Connects the system and waits until it is connected. */
    public static void connect(DataManSystem system) throws InterruptedException {
        assertTrue(system.connect());
        await(system::isConnected);
    }

    /**
     * Runs sendCommandSync on another thread, as it blocks until the looper has parsed the reply.
     * Returns the response, or throws an ExecutionException holding what the command threw.
     */
    public static DmccResponse sendSync(DataManSystem system, String command, byte[] data, int timeoutMs) throws Exception {
        FutureTask<DmccResponse> reply = new FutureTask<>(() -> system.sendCommandSync(command, data, timeoutMs, false));
        new Thread(reply).start();
        await(reply::isDone);
        return reply.get();
    }

    /** Connects the device and waits for the attempt to complete; returns its error, or null. */
    public static Throwable connect(ReaderDevice device) throws InterruptedException {
        AtomicReference<Object> done = new AtomicReference<>();
        ReaderDevice.OnConnectionCompletedListener listener = (d, error) -> done.set(error == null ? "ok" : error);
        device.connect(listener);
        await(() -> done.get() != null);
        // The device holds the listener only softly: keep it reachable until it has been called.
        Reference.reachabilityFence(listener);
        return done.get() instanceof Throwable ? (Throwable) done.get() : null;
    }

    /** Hands each ReadResults the device reports to reads; its other events are not needed. */
    public static void onReadResults(ReaderDevice device, Consumer<ReadResults> reads) {
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onConnectionStateChanged(ReaderDevice d) {
            }

            @Override
            public void onReadResultReceived(ReaderDevice d, ReadResults results) {
                reads.accept(results);
            }

            @Override
            public void onAvailabilityChanged(ReaderDevice d) {
            }
        });
    }
}
