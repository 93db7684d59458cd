package com.solvilio.cmbsdk.discovery;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Lists attached USB devices and accessories that match a fixed vendor id, a known product code or
 * a fixed manufacturer string.
 */
public class UsbDiscoverer {
    // product ids accepted by getDataManDevices
    private static final EnumSet<DeviceProduct> supportedModels = EnumSet.allOf(DeviceProduct.class);

    /**
     * static device manufacturer (Solvilio)
     */
    private static String manufacturer = "Solvilio";

    /**
     * Returns a map of currently attached DataMan UsbDevice devices, if any. Each
     * device is keyed on its device name, which is always unique on an Android device.
     * You can open each device using the UsbManager to establish a communications
     * channel.
     *
     * @param context An android context
     * @return Map with device name key. UsbDevice is the value
     */
    public static HashMap<String, UsbDevice> getDataManDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator deviceIterator = deviceList.entrySet().iterator();

        Map.Entry pairs;
        HashMap<String, UsbDevice> supportedDevices = new HashMap<String, UsbDevice>();

        while (deviceIterator.hasNext()) {
            pairs = (Map.Entry) deviceIterator.next();
            // Both the vendor id and the product code must match. A product code that is not in
            // DeviceProduct makes fromCode return null, and the EnumSet never contains null.
            if (((UsbDevice) pairs.getValue()).getVendorId() == 0x1447
                    && supportedModels.contains(DeviceProduct.fromCode(((UsbDevice) pairs
                    .getValue()).getProductId()))) {
                // The entry keeps the original device-name key, so callers can look the device up
                // in UsbManager's own list.
                supportedDevices.put((String) pairs.getKey(), (UsbDevice) pairs.getValue());
            }
        }

        return supportedDevices;
    }

    /**
     * Never returns null. It returns an empty array when no accessory is attached or none matches
     * the manufacturer exactly.
     */
    public static UsbAccessory[] getDataManAccessories(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        UsbAccessory[] accessories = manager.getAccessoryList();

        ArrayList<UsbAccessory> manfAccessories = new ArrayList<UsbAccessory>();

        if (accessories == null) {
            return new UsbAccessory[]{};
        } else {
            for (UsbAccessory accessory : accessories) {
                // Calling equals on the constant means an accessory with a null manufacturer is
                // simply skipped.
                if (manufacturer.equals(accessory.getManufacturer())) {
                    manfAccessories.add(accessory);
                }
            }
        }

        return manfAccessories.toArray(new UsbAccessory[manfAccessories.size()]);
    }
}
