package com.solvilio.cmbsdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solvilio.cmbsdk.TestHarness;

import discovery.CogNamerDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Discovery through the WiFi interface. It needs an interface with a broadcast address that leads
 * nowhere off this machine, so it runs only in the network namespace that its command in the
 * README makes: there the WiFi address is 10.77.0.1 on a veth pair of its own, and the
 * broadcast loops back to the stand-in reader bound to 10.77.0.255.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDiscoveryTest {

    @Test
    public void wifiDiscovererReportsReader() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.77.0.1"));
        shadowOf(ctx.getSystemService(WifiManager.class)).setConnectionInfo(info);
        List<CogNamerDevice> found = new ArrayList<>();
        EthernetDiscoverer discoverer = EthernetDiscoverer.wifiInterfaceDiscoverer(ctx, found::add);
        assertNotNull(discoverer);

        try (CogNamerResponder reader = new CogNamerResponder(InetAddress.getByName("10.77.0.255"), 0x0500, "wifi-reader")) {
            discoverer.startDeviceDiscovery();
            assertNotNull(reader.requests.poll(5, TimeUnit.SECONDS));
            TestHarness.await(() -> !found.isEmpty());
            assertEquals(0x0500, found.get(0).getDeviceId());
        } finally {
            discoverer.stopDeviceDiscovery();
        }
    }
}
