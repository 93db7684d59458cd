/*
 * Stand-in for a Solvilio reader on the network, as CogNamer discovery sees it: a UDP responder
 * on port 1069 that answers each request packet (type 2) with a reply packet (type 1) carrying
 * its own device id, name and address, and can announce itself with a bootup packet (type 3).
 * Packets are parsed and built with the project's own packet and tlv classes.
 */
package com.solvilio.cmbsdk.discovery;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import packet.BootupPacket;
import packet.HelloPacket;
import packet.Packet;
import tlv.AddressRecord;
import tlv.ShortRecord;
import tlv.StringRecord;

public class CogNamerResponder implements Closeable {
    /** CogNamer's port, at both ends. */
    static final int PORT = 1069;

    /** Requests received, each added once it has been answered. */
    final BlockingQueue<Packet> requests = new LinkedBlockingQueue<>();

    private final int deviceId;
    private final String name;
    private final InetAddress address;
    private final DatagramSocket in;
    private final DatagramSocket out;

    /**
     * Listens on address:1069, the destination a discoverer sends its request to, and takes
     * address as its own. Reuse is needed because the discoverer binds the wildcard :1069 with it;
     * the more specific bind gets the request.
     */
    public CogNamerResponder(InetAddress address, int deviceId, String name) throws IOException {
        this.deviceId = deviceId;
        this.name = name;
        this.address = address;
        in = new DatagramSocket(null);
        in.setReuseAddress(true);
        in.bind(new InetSocketAddress(address, PORT));
        // Answers go out on their own ephemeral socket: a reply to :1069 must reach the
        // discoverer's socket, never this one.
        out = new DatagramSocket();
        Thread t = new Thread(this::serve, "cognamer-responder");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                in.receive(datagram);
                Packet request = Packet.parse(datagram.getData(), datagram.getLength());
                if (request == null || request.getType() != 2) continue;
                send(new HelloPacket(), datagram.getSocketAddress());
                requests.add(request);
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Sends a bootup packet, as a reader does when it starts, to target. */
    public void announce(SocketAddress target) throws IOException {
        send(new BootupPacket(), target);
    }

    private void send(Packet packet, SocketAddress target) throws IOException {
        packet.getAttributes().add(new ShortRecord(deviceId));
        StringRecord nameRecord = new StringRecord();
        nameRecord.setData(name.getBytes(StandardCharsets.UTF_8));
        packet.getAttributes().add(nameRecord);
        AddressRecord addressRecord = new AddressRecord();
        addressRecord.setData(address.getAddress());
        packet.getAttributes().add(addressRecord);
        byte[] data = packet.encode();
        out.send(new DatagramPacket(data, data.length, target));
    }

    @Override
    public void close() {
        in.close();
        out.close();
    }
}
