package com.solvilio.cmbsdk.readerdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.MXHelper;

import java.lang.ref.WeakReference;

/**
 * Reader reached through the MX Connect service app. It counts as available while MX Connect is
 * installed and, once the app has broadcast an attach or detach, while its reader is attached.
 * Each such broadcast is passed on as an availability change.
 */
public class MxReaderDevice extends ReaderDevice {

    /**
     * Held weakly so this object does not keep an Activity context alive.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Set by the last attach or detach broadcast; null until one arrives.
     */
    private volatile Availability attachState;

    private final BroadcastReceiver attachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            attachState = MXHelper.ACTION_MX_DETACHED.equals(intent.getAction())
                    ? Availability.UNAVAILABLE : Availability.AVAILABLE;
            if (deviceListener != null) {
                deviceListener.onAvailabilityChanged(MxReaderDevice.this);
            }
        }
    };

    MxReaderDevice(Context context) {
        contextRef = new WeakReference<>(context);
        attachSystem(DataManSystem.createDataManSystemForMXDevice(context));
    }

    @Override
    public Availability getAvailability() {
        Context context = contextRef.get();
        if (context == null) {
            return Availability.UNKNOWN;
        }
        if (!MXHelper.isMXConnectInstalled(context)) {
            return Availability.UNAVAILABLE;
        }
        return attachState != null ? attachState : Availability.AVAILABLE;
    }

    @Override
    public boolean startAvailabilityListening() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                IntentFilter filter = new IntentFilter(MXHelper.ACTION_MX_ATTACHED);
                filter.addAction(MXHelper.ACTION_MX_DETACHED);
                // The broadcasts come from the MX Connect app, so the receiver must be exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(attachReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(attachReceiver, filter);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void stopAvailabilityListening() {
        // unregisterReceiver throws if the receiver is not registered; stop may be called twice.
        try {
            Context context = contextRef.get();
            if (context != null) {
                context.unregisterReceiver(attachReceiver);
            }
        } catch (Exception e) {
            // No-op
        }
    }

    @Override
    protected void connectSystem() {
        system.connect();
    }
}
