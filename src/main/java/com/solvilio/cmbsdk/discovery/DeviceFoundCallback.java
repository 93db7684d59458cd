/*
 * Turns incoming discovery packets into CogNamerDevice objects and hands matching ones to the
 * EthernetDiscoverer's handler. Hello packets (type 1) always qualify, while bootup packets (type
 * 3) qualify only when treatBootupAsHello is set. The discoverer's deviceFilter and listener are
 * read each time a packet arrives, so later changes to either apply to the next packet.
 */
package com.solvilio.cmbsdk.discovery;

import discovery.CogNamerDevice;
import discovery.DiscoveryListener;

import packet.BootupPacket;
import packet.HelloPacket;
import packet.Packet;

import java.net.InetSocketAddress;

/**
 * Implementation of the DiscoveryListener for detecting devices in Ethernet
 * broadcast.
 */
class DeviceFoundCallback implements DiscoveryListener.PacketArrivedListener {
  final EthernetDiscoverer discoverer;
  final boolean treatBootupAsHello;

  DeviceFoundCallback(EthernetDiscoverer disc, boolean treatBootupAsHello) {
    this.discoverer = disc;
    this.treatBootupAsHello = treatBootupAsHello;
  }

  @Override
  public void onPacketArrived(Packet packet, InetSocketAddress host) {
    // packet type 1 is a hello packet, type 3 a bootup packet
    if (packet.getType() == 1 ||
      (treatBootupAsHello && packet.getType() == 3)) {

      CogNamerDevice newDevice;
      if (packet.getType() == 1) {
        newDevice = new CogNamerDevice((HelloPacket)packet);
      } else {
        newDevice = new CogNamerDevice((BootupPacket)packet);
      }
      // The filter acts as a bit mask: a device passes only if its id has every filter bit set, so
      // with filter 0x500 the id 0x700 passes (0x700 & 0x500 = 0x500) while 0x400 fails, and a
      // filter of 0 passes every device.
      if ((newDevice.getDeviceId() & discoverer.deviceFilter) == discoverer.deviceFilter &&
        discoverer.listener != null) {
        // DeviceDetectedNotifier.run reads the listener again on the handler's thread, because it
        // may have become null after this post.
        discoverer.handler.post(new DeviceDetectedNotifier(this, newDevice));
      }
    }
  }

}
