/*
 * Represents a DataMan reader reached over Bluetooth. The constructor builds a Bluetooth
 * DataManSystem and hands it to the base class with READ_XML as its only result type. Availability
 * is taken from the Android bond state of the stored address. Between startAvailabilityListening
 * and stopAvailabilityListening, a broadcast receiver forwards bond-state changes to the device
 * listener. connectSystem only starts the system connection, and the base class reports the
 * outcome.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

public class BluetoothReaderDevice extends ReaderDevice {

    /**
     * Held weakly so this device does not keep the context alive; once the context is collected,
     * the listening methods silently do nothing.
     */
    private final WeakReference<Context> contextRef;

    private final String deviceAddress;

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any bond-state broadcast triggers the callback, because the intent's device is not
            // compared with deviceAddress.
            if (deviceListener != null && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                deviceListener.onAvailabilityChanged(BluetoothReaderDevice.this);
            }
        }
    };

    BluetoothReaderDevice(Context context, BluetoothDevice device) {
        contextRef = new WeakReference<>(context);
        deviceAddress = device.getAddress();
        DataManSystem system = DataManSystem.createDataManSystemOverBluetooth(device);
        system.setTimeout(30000);
        // Requests only READ_XML, unlike the base attachSystem, which also adds XML_CONTENT.
        attachSystemWithResults(system, EnumSet.of(ResultType.READ_XML));
    }

    @SuppressLint("MissingPermission")
    @Override
    public Availability getAvailability() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return Availability.UNAVAILABLE;
        }
        // A malformed address makes getRemoteDevice throw. That failure, like any other, falls
        // through to UNAVAILABLE, so this method never returns UNKNOWN.
        try {
            BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                return Availability.AVAILABLE;
            }
        } catch (Exception e) {
            // No-op
        }
        return Availability.UNAVAILABLE;
    }

    @Override
    public boolean startAvailabilityListening() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                context.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            }
            // Returns true even when the context is gone and nothing was registered.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void stopAvailabilityListening() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                // unregisterReceiver throws if the receiver was never registered; the catch lets
                // stop be called without a prior start.
                context.unregisterReceiver(bondStateReceiver);
            }
        } catch (Exception e) {
            // No-op
        }
    }

    @Override
    protected void connectSystem() {
        system.connect();
    }

    public String getBluetoothDeviceAddress() { return deviceAddress; }
}
