/*
 * Receives datagrams on a socket shared with DiscoveryClient, parses each into a Packet and hands
 * it, with the sender's address, to a PacketArrivedListener. start runs a receive loop on its own
 * single-thread executor, and that loop ends only when receive fails, for example once the socket
 * is closed. Packets sent from the socket's own local address are dropped unless their type is one
 * of those listed in handlePacket.
 */
package discovery;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import packet.Packet;

public class DiscoveryListener {
    private InetAddress localAddress;
    private MulticastSocket socket;
    private ExecutorService executor;
    private PacketArrivedListener listener;
    private Logger logger;

    public DiscoveryListener(MulticastSocket socket) {
        this.socket = socket;
        // Taken once here; handlePacket compares each sender against it to recognise the host's
        // own packets.
        this.localAddress = socket.getLocalAddress();
    }

    public void start(PacketArrivedListener listener) {
        final ExecutorService e = this.executor;
        // Calling start while a loop is running keeps the first callback and ignores the new one.
        if (e != null && !e.isShutdown()) {
            return;
        }

        this.listener = listener;
        try {
            this.executor = Executors.newSingleThreadExecutor();
            this.executor.execute(new ListenerTask());
        }
        catch (Exception ex) {
            this.listener = null;
        }
    }

    public void stop() {
        // shutdown does not interrupt the blocked receive; clearing the callback only stops
        // delivery, and the thread exits once the socket is closed.
        executor.shutdown();
        listener = null;
    }

    public void setLogger(final Logger logger) {
        this.logger = logger;
    }

    public interface PacketArrivedListener {
        void onPacketArrived(Packet packet, InetSocketAddress address);
    }

    private class ListenerTask implements Runnable {
        @Override
        public void run() {
            // One 1024-byte buffer is reused for every datagram; a longer datagram is truncated to
            // it, and the packet's length tells how many bytes arrived.
            final byte[] buffer = new byte[1024];
            final DatagramPacket packet = new DatagramPacket(buffer, 1024);

            while(true) {
                try {
                    socket.receive(packet);
                } catch(SocketException ex) {
                    break;
                } catch(IOException ex) {
                    if (logger != null) {
                        logger.log("ListenerTask.run()", "Packet receive has failed", ex);
                    }
                    break;
                }

                if(packet.getAddress().isAnyLocalAddress()) {
                    continue;
                }

                try {
                    handlePacket(packet);
                } catch(Exception ex) {
                    if (logger != null) {
                        logger.log("ListenerTask.run()", "Invalid packet received", ex);
                    }
                }
            }
        }

        private void handlePacket(DatagramPacket packet) {
            Packet p = Packet.parse(packet.getData(), packet.getLength());
            if (p == null) {
                return;
            }

            // skip own broadcasted packets (except for request, status, probe and notify)
            if ((p.getType() == 2 || p.getType() == 7 || p.getType() == 9 || p.getType() == 4)
                    || !localAddress.equals(packet.getAddress())) {

                try {
                    // The callback field is read on the listener thread each time, so arrivals
                    // after stop are dropped; exceptions from the callback are logged and do not
                    // end the loop.
                    if (listener != null) {
                        final InetSocketAddress address = new InetSocketAddress(packet.getAddress(), packet.getPort());
                        listener.onPacketArrived(p, address);
                    }
                } catch (Exception ex) {
                    if (logger != null) {
                        logger.log("processIncomingData", "Exception occurred in CogNamerPacketArrived event.", ex);
                    }
                }
            }
        }
    }
}
