package com.solvilio.cmbsdk.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import discovery.AddressUtils;
import discovery.CogNamerDevice;
import discovery.DiscoveryClient;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

/**
 * Provides device discovery for Solvilio devices reachable through an Ethernet
 * NetworkInterface. Discovery requests are broadcast on the interface and
 * the devices that answer are reported to a listener.
 */
public class EthernetDiscoverer {
    /**
     * Interface for receiving CogNamerDevice objects when detected by the
     * Ethernet discoverer.
     */
    public interface OnDataManDeviceDetectedListener {
        /**
         * Called by the discoverer when a Solvilio device is detected.
         *
         * @param device The discovered device.
         */
        public void onDataManDeviceDetected(CogNamerDevice device);
    }

    /**
     * Set once in the constructor to the last non-loopback address on the interface that has a
     * broadcast address, so it is never null on a constructed instance.
     */
    private InterfaceAddress broadcastAddress;
    /**
     * Non-null only between startDeviceDiscovery and stopDeviceDiscovery, so it also serves as the
     * running flag.
     */
    private DiscoveryClient discoveryChannel;
    /**
     * Package-visible so DeviceFoundCallback and DeviceDetectedNotifier can read it from the
     * receive path.
     */
    OnDataManDeviceDetectedListener listener;
    /**
     * Always set by the constructor, either to the caller's handler or to one on the main looper.
     */
    Handler handler;
    // Device id bits a discovered device must advertise to be reported
    int deviceFilter = 1280;

    /**
     * Returns a configured EthernetDiscoverer object attached to the WiFi
     * interface. If the WiFi interface on the device is not enabled, or if the
     * interface cannot be resolved then null is returned. The specified
     * listener is always notified *on the main thread* when a DataMan device
     * is discovered.
     *
     * @param ctx An android context to the application.
     * @param iListener A class implementing OnDataManDeviceDetectedListener.
     * @return Configured discoverer on success, otherwise null.
     */
    public static EthernetDiscoverer wifiInterfaceDiscoverer(Context ctx, OnDataManDeviceDetectedListener iListener) {
        return wifiInterfaceDiscoverer(ctx, null, iListener);
    }

    /**
     * Returns a configured EthernetDiscoverer object attached to the WiFi
     * interface. If the WiFi interface on the device is not enabled, or if the
     * interface cannot be resolved then null is returned. The specified
     * listener is always notified *on the specified handler's thread* when a
     * DataMan device is discovered.
     *
     * @param ctx An android context needed to access the WiFi interface.
     * @param handler The handler that this listener will be called on.
     * @param iListener A class implementing OnDataManDeviceDetectedListener.
     * @return Configured discoverer on success, otherwise null.
     */
    public static EthernetDiscoverer wifiInterfaceDiscoverer(Context ctx, Handler handler, OnDataManDeviceDetectedListener iListener) {
        // The WiFi address comes back as an int and is turned into an InetAddress so the matching
        // NetworkInterface can be looked up.
        WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        if(wm.isWifiEnabled()) {
            try {
                int address = wm.getConnectionInfo().getIpAddress();
                InetAddress addr = AddressUtils.toInetAddress(address);
                // If no interface matches, iface is null and the constructor throws on it, which
                // the catch below turns into a null result.
                NetworkInterface iface = NetworkInterface.getByInetAddress(addr);
                return new EthernetDiscoverer(iface, handler, iListener);
            } catch (Exception e) {
                // Any failure here, including an interface without a broadcast address, gives null
                // rather than an exception.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Creates an EthernetDiscoverer instance for the specified
     * NetworkInterface. If used correctly, this allows the discoverer to find
     * devices that are physically attached to the NetworkInterface. If a
     * callback handler is provided, it will be used to call the listener.
     * Otherwise the listener will be called on the UI thread.
     *
     * @param iface The NetworkInterface to listen/broadcast on.
     * @param cbHandler The handler to use to call the listeners.
     * @param iListener The listener to call when a new device is detected.
     */
    public EthernetDiscoverer(NetworkInterface iface, Handler cbHandler, OnDataManDeviceDetectedListener iListener) {
        if(cbHandler != null) {
            handler = cbHandler;
        } else {
            handler = new Handler(Looper.getMainLooper());
        }
        // Find the broadcast address
        for(InterfaceAddress addr : iface.getInterfaceAddresses()) {
            if(addr.getBroadcast() != null &&
                    !addr.getAddress().isLoopbackAddress()) {
                broadcastAddress = addr;
            }
        }
        // Failing here guarantees that sendIdentifier always has a broadcast address to send to.
        if(broadcastAddress == null) throw new IllegalArgumentException("No InterfaceAddress is available on the specified NetworkInterface");
        this.listener = iListener;
    }

    /**
     * Returns the currently configured filter that is being used to filter out
     * devices based on their advertised Device Id.
     */
    public int getDeviceFilter() { return this.deviceFilter; }

    /**
     * Sets the filter that will be used to filter out devices based on their
     * advertised Device Id.
     */
    public void setDeviceFilter(int filter) {
        // Applies to packets that arrive after this call and to the next sendIdentifier. A filter
        // of 0 lets every device through.
        this.deviceFilter = filter;
    }

    /**
     * Starts listening for CogNamer announcements on the specified
     * NetworkInterface. This method will also enumerate already-booted
     * devices. Ensure to call stopDeviceDiscovery() when you are done with
     * this object.
     */
    public void startDeviceDiscovery() {
        startDeviceDiscovery(true);
    }

    /**
     * Same as startDeviceDiscovery, but allows you to select whether the
     * CogNamer BootupPacket should also be interpreted as a HelloPacket.
     *
     * @param treatBootupAsHello set to true to enable BootupPacket support for compatibility.
     */
    public void startDeviceDiscovery(boolean treatBootupAsHello) {
        // Silently no-op if called twice.
        if(this.discoveryChannel != null) return;

        // Create the discovery channel and hook up the listener
        try {
            // Any failure while opening the channel is rethrown as IllegalArgumentException, and
            // only its message is kept.
            this.discoveryChannel = new DiscoveryClient(new DeviceFoundCallback(this, treatBootupAsHello));
        } catch(Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // Broadcast our existence so we get calls back
        sendIdentifier();
    }

    /**
     * Broadcasts a discovery request that carries the current device filter. It does nothing
     * before start or after stop, and it can be called again to poll devices again.
     */
    public void sendIdentifier() {
        if(broadcastAddress != null && discoveryChannel != null) {
            InetAddress broadcast = broadcastAddress.getBroadcast();
            discoveryChannel.sendRequest(broadcast, this.deviceFilter);
        }
    }

    /**
     * Stops the discovery process by closing the discoveryChannel socket. This
     * method should always be called when the activity pauses.
     */
    public void stopDeviceDiscovery() {
        if(discoveryChannel != null) {
            discoveryChannel.close();
            // Cleared after closing so a later start opens a fresh channel and sendIdentifier does
            // nothing in between.
            discoveryChannel = null;
        }
    }

    /**
     * Sets the logger to use from the UDP Discoverer.
     */
    public void setLogger(Logger l) {
        // Only valid while discovery is running. The logger is attached to the current channel
        // only and is not passed on to a channel opened by a later start.
        discoveryChannel.setLogger(l);
    }
}
