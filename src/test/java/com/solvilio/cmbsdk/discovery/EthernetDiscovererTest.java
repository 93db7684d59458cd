package com.solvilio.cmbsdk.discovery;

import static com.solvilio.cmbsdk.TestHarness.await;
import static com.solvilio.cmbsdk.TestHarness.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import discovery.CogNamerDevice;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import packet.Packet;
import tlv.ShortRecord;

/**
 * On loopback only: the discoverer "broadcasts" to 127.0.0.2, where the stand-in reader
 * listens, through a NetworkInterface made in process.
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetDiscovererTest {
    private static final InetAddress READER = address("127.0.0.2");

    private final List<CogNamerDevice> found = new ArrayList<>();
    private CogNamerResponder reader;
    private EthernetDiscoverer discoverer;

    @After
    public void tearDown() {
        // The null checks let tearDown run even when start failed part way, for example before the
        // discoverer was made.
        if (discoverer != null) discoverer.stopDeviceDiscovery();
        if (reader != null) reader.close();
    }

    /**
     * Turns the checked lookup into an AssertionError so it can initialise a static field; literal
     * IP strings need no name resolution.
     */
    private static InetAddress address(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An interface whose only address is not loopback and broadcasts to the stand-in. */
    private static NetworkInterface loopbackInterface() {
        // Neither InterfaceAddress nor NetworkInterface has a public constructor, so both are
        // built reflectively and their private fields set directly.
        InterfaceAddress ia = ReflectionHelpers.callConstructor(InterfaceAddress.class);
        ReflectionHelpers.setField(ia, "address", address("0.0.0.0"));
        ReflectionHelpers.setField(ia, "broadcast", READER);
        NetworkInterface iface = ReflectionHelpers.callConstructor(NetworkInterface.class);
        // A single binding, so the discoverer has exactly one broadcast address to use.
        ReflectionHelpers.setField(iface, "bindings", new InterfaceAddress[] {ia});
        return iface;
    }

    /**
     * deviceId is the id the responder reports about itself, and found::add collects every
     * reported device in arrival order.
     */
    private void start(int deviceId) throws Exception {
        reader = new CogNamerResponder(READER, deviceId, "reader-1");
        discoverer = new EthernetDiscoverer(loopbackInterface(), null, found::add);
        discoverer.startDeviceDiscovery();
    }

    @Test
    public void broadcastsRequestAndReportsReader() throws Exception {
        start(0x0500);
        // The request's first attribute carries 1280, which is 0x0500, the same value as the
        // responder's id, so the reply passes the filter.
        Packet request = reader.requests.poll(5, TimeUnit.SECONDS);
        assertEquals(1280, ((ShortRecord) request.getAttributes().get(0)).getValue());
        await(() -> !found.isEmpty());
        // The toString check fixes both the name given to the responder and the address the reply
        // came from.
        assertEquals("CogNamerDevice [mName=reader-1, mIpAddress=/127.0.0.2]", found.get(0).toString());
        assertEquals(0x0500, found.get(0).getDeviceId());
    }

    @Test
    public void wifiDiscovererIsNullWithoutUsableInterface() {
        Context ctx = RuntimeEnvironment.getApplication();
        WifiManager wm = ctx.getSystemService(WifiManager.class);
        shadowOf(wm).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        // With WiFi disabled, wifiInterfaceDiscoverer returns null.
        assertNull(EthernetDiscoverer.wifiInterfaceDiscoverer(ctx, found::add));

        // 127.0.0.1 resolves to lo, which has no broadcast address
        shadowOf(wm).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(address("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
        assertNull(EthernetDiscoverer.wifiInterfaceDiscoverer(ctx, found::add));
    }

    @Test
    public void readerFailingFilterIsNotReported() throws Exception {
        // 0x0100 differs from the 1280 the discoverer asks for, so the responder's answer must be
        // dropped; pump gives it 300 ms to show up wrongly.
        start(0x0100);
        // the stand-in records a request only after answering it
        assertNotNull(reader.requests.poll(5, TimeUnit.SECONDS));
        pump(300);
        assertTrue(found.isEmpty());

        // With the filter cleared and the identifier sent again, the same responder now counts.
        discoverer.setDeviceFilter(0);
        discoverer.sendIdentifier();
        // filter 0 goes out without a filter record
        assertTrue(reader.requests.poll(5, TimeUnit.SECONDS).getAttributes().isEmpty());
        await(() -> !found.isEmpty());
        assertEquals(0x0100, found.get(0).getDeviceId());
    }

    @Test
    public void nothingIsReportedAfterStop() throws Exception {
        start(0x0500);
        await(() -> !found.isEmpty());
        // The announcement is aimed at the discoverer's own listening port on loopback.
        InetSocketAddress discovererPort = new InetSocketAddress(InetAddress.getLoopbackAddress(), 1069);
        // a bootup announcement counts as a hello by default
        reader.announce(discovererPort);
        // The first reply plus the announcement give two devices: waiting for at least two, then
        // asserting exactly two, catches an extra report.
        await(() -> found.size() >= 2);
        assertEquals(2, found.size());

        discoverer.stopDeviceDiscovery();
        found.clear();
        // The queue is cleared first so that only traffic sent after stopDeviceDiscovery counts.
        reader.requests.clear();
        discoverer.sendIdentifier();
        reader.announce(discovererPort);
        pump(300);
        // After stop, neither the new identifier reaches the responder nor the announcement
        // reaches found.
        assertTrue(found.isEmpty());
        assertTrue(reader.requests.isEmpty());
    }
}
