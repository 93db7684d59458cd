/*
 * Checks UsbDiscoverer's filtering against Robolectric's ShadowUsbManager, fed with UsbDevice and
 * UsbAccessory objects whose private fields are set by reflection. getDataManDevices keys its map
 * by device name, so the test compares key sets, while getDataManAccessories returns an array
 * compared element by element.
 */
package com.solvilio.cmbsdk.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/** Only Solvilio devices (vendor and known product) and accessories are listed. */
@RunWith(RobolectricTestRunner.class)
public class UsbDiscovererTest {

    private static UsbDevice device(String name, int vendor, int product) {
        // Shadow.newInstanceOf makes the object without running its constructor, so only name,
        // vendor and product are set.
        UsbDevice dev = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(dev, "mName", name);
        ReflectionHelpers.setField(dev, "mVendorId", vendor);
        ReflectionHelpers.setField(dev, "mProductId", product);
        return dev;
    }

    private static UsbAccessory accessory(String manufacturer) {
        UsbAccessory acc = Shadow.newInstanceOf(UsbAccessory.class);
        ReflectionHelpers.setField(acc, "mManufacturer", manufacturer);
        return acc;
    }

    @Test
    public void listsOnlySolvilioDevicesAndAccessories() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowUsbManager usb = shadowOf(ctx.getSystemService(UsbManager.class));
        // Only the first entry matches on both counts: the second shares vendor 0x1447 but not
        // product 0x8060, and the third has product 0x8060 under another vendor.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x1447, 0x8060), true);
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1447, 0x1234), true);
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x0403, 0x8060), true);
        assertEquals(Collections.singleton("/dev/bus/usb/001/002"),
                UsbDiscoverer.getDataManDevices(ctx).keySet());

        // No accessory gives an empty array, and so does the manufacturer "Other"; only "Solvilio"
        // lets the accessory through.
        assertEquals(0, UsbDiscoverer.getDataManAccessories(ctx).length);
        usb.setAttachedUsbAccessory(accessory("Other"));
        assertEquals(0, UsbDiscoverer.getDataManAccessories(ctx).length);
        UsbAccessory ours = accessory("Solvilio");
        usb.setAttachedUsbAccessory(ours);
        assertArrayEquals(new UsbAccessory[] {ours}, UsbDiscoverer.getDataManAccessories(ctx));
    }
}
