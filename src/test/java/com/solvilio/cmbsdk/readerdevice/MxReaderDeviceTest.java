/*
 * Runs an MX ReaderDevice through StandInMxConnectService, which bindService resolves to and which
 * carries data to a StandInReader. setUp registers the service and builds the device on the test
 * thread, and listener events are kept as strings. Tests inspect the service's messages by kind:
 * 100 carries package_name, 101 carries full_disconnect and 103 carries battery_percentage.
 * Battery flows both ways, the reader's charge to the service on the main looper and the phone's
 * charge to the reader from an executor task, and disconnect must stop both.
 */
package com.solvilio.cmbsdk.readerdevice;

import static com.solvilio.cmbsdk.TestHarness.await;
import static com.solvilio.cmbsdk.TestHarness.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.MXHelper;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.exceptions.MXConnectException;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice.Availability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInMxConnectService;
import standin.StandInReader;

/** A ReaderDevice for an MX reader, reached through the MX Connect service (its stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MxReaderDeviceTest {
    private final StandInReader reader = new StandInReader();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StandInMxConnectService service;
    private ReaderDevice device;

    @Before
    public void setUp() throws Exception {
        // The service is rebuilt for each test around the port the reader listens on.
        service = new StandInMxConnectService(reader.listen());
        // Both registrations are needed: availability checks see the package manager entry, and
        // bindService hands the SDK the service's binder.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(StandInMxConnectService.COMPONENT);
        shadowOf(app).setComponentNameAndServiceForBindService(StandInMxConnectService.COMPONENT, service.binder());
        // Built on the test thread: replies, results and the 60 s battery poll run on the main looper.
        device = ReaderDevice.getMXDevice(app);
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onConnectionStateChanged(ReaderDevice d) { events.add("state " + d.getConnectionState()); }

            @Override
            public void onReadResultReceived(ReaderDevice d, ReadResults r) { events.add("read " + r.getResultAt(0).getReadString()); }

            @Override
            public void onAvailabilityChanged(ReaderDevice d) { events.add("availability " + d.getAvailability()); }
        });
    }

    @After
    public void tearDown() throws Exception {
        device.disconnect();
        reader.close();
        // The service runs its own looper, which is quit here so its thread ends.
        service.getLooper().quit();
    }

    @Test
    public void sessionRunsThroughTheServiceWithResultsAndBatteryBothWays() throws Exception {
        // A sticky battery level of 21 out of a scale of 50 is the phone's 42 percent, which the
        // reporter later sends as BATTERY-STATE 42.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(null, connect(device));
        assertEquals(DataManDeviceClass.MX, device.getDeviceClass());
        // The first message of kind 100 carries this app's package name.
        assertEquals(app.getPackageName(), service.received(100).get(0).getData().getString("package_name"));
        // No login: the connect sequence goes straight over the service's data messages.
        assertEquals(Arrays.asList("SET COM.DMCC-RESPONSE 1", "SET COM.DMCC-HEADER 1", "SET DATA.RESULT-TYPE 130",
                "SET COM.DMCC-EVENT 255", "COM.BUFFER-START-SEND"), reader.getCommands().subList(0, 5));

        // The reader's charge goes to the service now, and again each 60 s.
        await(() -> service.received(103).size() == 1);
        // 85 is the reader's charge; advancing the main looper 60 s produces the second report.
        assertEquals(85, service.received(103).get(0).getData().getInt("battery_percentage"));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> service.received(103).size() == 2);

        AtomicReference<Integer> level = new AtomicReference<>();
        device.getDeviceBatteryLevel((d, charge, error) -> level.set(charge));
        await(() -> level.get() != null);
        assertEquals(85, (int) level.get());

        device.startScanning();
        await(() -> events.contains("read STANDIN-0001"));

        // The phone's charge goes to the reader every 30 s, from a fixed-rate task on a plain
        // executor (not a looper): check the schedule, then run the task's reporter once.
        DataManSystem system = device.getDataManSystem();
        // The private batteryFuture is read reflectively to check that it repeats and is due
        // within 30 s.
        RunnableScheduledFuture<?> reporter = field(system, "batteryFuture");
        assertTrue(reporter.isPeriodic());
        assertTrue(reporter.getDelay(TimeUnit.SECONDS) <= 30);
        // Instead of waiting 30 s on the executor, the private inner class BatteryReporter is
        // built for this system and run once on the test thread.
        Constructor<?> task = Class.forName(DataManSystem.class.getName() + "$BatteryReporter")
                .getDeclaredConstructor(DataManSystem.class);
        task.setAccessible(true);
        ((Runnable) task.newInstance(system)).run();
        await(() -> reader.getCommands().contains("SET MOBILE-DEVICE.BATTERY-STATE 42"));

        device.disconnect();
        await(() -> events.contains("state Disconnected"));
        // The default of true makes the assertion fail if the disconnect message has no
        // full_disconnect flag.
        assertFalse(service.received(101).get(0).getData().getBoolean("full_disconnect", true));
        assertTrue(reporter.isCancelled());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // Another 60 s of looper time adds no third battery report, so the reader's charge stops
        // going to the service after disconnect.
        assertEquals(2, service.received(103).size());
    }

    @Test
    public void refusedConnectGivesMxConnectExceptionAndADroppedLinkDisconnects() throws Exception {
        reader.setRefuseLogin(true);
        Object error = connect(device);
        assertEquals(MXConnectException.class, error.getClass());
        // A refused login gives MXConnectException after exactly one message of kind 100, and the
        // device ends up Disconnected.
        assertEquals(1, service.received(100).size());
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());

        reader.setRefuseLogin(false);
        assertEquals(null, connect(device));
        events.clear();
        // Closing the reader while connected drops the link, and the device must both reach
        // Disconnected and report it.
        reader.close();
        await(() -> device.getConnectionState() == ConnectionState.Disconnected);
        await(() -> events.contains("state Disconnected"));
    }

    @Test
    public void availabilityFollowsTheInstalledServiceAndTheAttachBroadcasts() {
        // Availability follows whether the service component is installed, with no listening
        // needed.
        shadowOf(app.getPackageManager()).removeService(StandInMxConnectService.COMPONENT);
        assertEquals(Availability.UNAVAILABLE, device.getAvailability());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(StandInMxConnectService.COMPONENT);
        assertEquals(Availability.AVAILABLE, device.getAvailability());

        assertTrue(device.startAvailabilityListening());
        app.sendBroadcast(new Intent(MXHelper.ACTION_MX_DETACHED));
        app.sendBroadcast(new Intent(MXHelper.ACTION_MX_ATTACHED));
        ShadowLooper.idleMainLooper();
        device.stopAvailabilityListening();
        app.sendBroadcast(new Intent(MXHelper.ACTION_MX_DETACHED));
        ShadowLooper.idleMainLooper();
        // Only the two broadcasts sent while listening produce events; the DETACHED broadcast sent
        // after stopAvailabilityListening adds nothing.
        assertEquals(Arrays.asList("availability UNAVAILABLE", "availability AVAILABLE"), events);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
