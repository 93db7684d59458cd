package com.solvilio.cmbsdk.discovery;

import discovery.CogNamerDevice;

/**
 * Specialization of the Runnable for invoking the OnDataManDeviceDetectedListener
 * on the thread specified in the handler of the EthernetDiscoverer. The idea
 * is to post() this object to the callback handler of the EthernetDiscoverer
 * so that the listener always gets called on the correct thread.
 */
class DeviceDetectedNotifier implements Runnable {
  final CogNamerDevice device;
  final DeviceFoundCallback callback;

  DeviceDetectedNotifier(DeviceFoundCallback callbackObject, CogNamerDevice newDevice) {
    this.callback = callbackObject;
    this.device = newDevice;
  }

  /**
   * Invokes the listener with the CogNamerDevice on the specified thread.
   */
  @Override
  public void run() {
    // The listener is read when the task runs on the handler thread rather than when it is posted,
    // and it is null-checked again here.
    EthernetDiscoverer.OnDataManDeviceDetectedListener l = callback.discoverer.listener;
    if (l != null) {
      l.onDataManDeviceDetected(device);
    }
  }
}
