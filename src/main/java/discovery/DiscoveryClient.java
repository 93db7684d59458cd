/*
 * Sends discovery packets over UDP to port 1069 and receives answers on the same multicast socket.
 * The constructor opens the socket and starts a DiscoveryListener on it, so arriving packets reach
 * the given callback from the moment the client exists. Outgoing packets are queued on a
 * single-thread executor and encoded and sent there in submission order, off the caller's thread.
 * close stops sending, stops the listener and closes the shared socket.
 */
package discovery;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import packet.Packet;
import packet.RequestPacket;
import tlv.ShortRecord;

public class DiscoveryClient {
    private final ExecutorService executor;
    private MulticastSocket socket;
    private DiscoveryListener listener;
    private Logger logger;

    public DiscoveryClient(DiscoveryListener.PacketArrivedListener listener) throws IOException {
        this.executor = Executors.newSingleThreadExecutor();
        this.socket = createSocket();
        DiscoveryListener cmbListener = new DiscoveryListener(this.socket);
        this.listener = cmbListener;
        cmbListener.start(listener);
    }

    private MulticastSocket createSocket() throws IOException {
        return new MulticastSocket(1069);
    }

    /**
     * Tasks queued after close are rejected by the executor with RejectedExecutionException.
     */
    public void send(Packet packet, InetAddress address) {
        executor.execute(new SendPacketTask(packet, address));
    }

    /**
     * Sends a request packet to the address provided.
     * @param address destination address of the request packet
     * @param reqType value of the request attribute; 0 sends the packet without it
     */
    public void sendRequest(InetAddress address, int reqType) {
        if (address != null) {
            RequestPacket packet = new RequestPacket();
            if (reqType!=0) {
                // The request type rides as a ShortRecord appended to the packet's own attribute
                // list, so it is encoded with the packet.
                packet.getAttributes().add(new ShortRecord(reqType));
            }
            this.send(packet, address);
        }
    }

    public void close() {
        // Ends the send thread too; each start makes a new client with its own.
        executor.shutdown();
        if(listener != null) {
            listener.stop();
            listener = null;
        }

        // Closing the socket is what ends the listener's receive loop, since a closed socket makes
        // receive throw SocketException.
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void setLogger(final Logger logger) {
        this.logger = logger;
        if (listener != null) {
            listener.setLogger(logger);
        }
    }

    private class SendPacketTask implements Runnable {
        private Packet packet;
        private InetAddress address;

        public SendPacketTask(Packet packet, InetAddress address) {
            this.packet = packet;
            this.address = address;
        }

        /**
         * True when any octet of the address is 255, for example 192.168.1.255.
         */
        private boolean isBroadcastAddress(InetAddress address){
            for(byte add : this.address.getAddress()) {
                if(add == (byte)255){
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            try {
                final byte[] data = packet.encode();
                // Below Android N the broadcast option is set on each send to match the
                // destination, so a later unicast send clears it again.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                    socket.setBroadcast(isBroadcastAddress(address));
                }
                socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(address, 1069)));
            } catch (Exception ex) {
                if (logger != null) {
                    logger.log("SendPacketTask.run()", "Error sending datagram packet", ex);
                }
            }
        }
    }
}
