/*
 * Parses the record's value into a NetworkConfig on each getConfig call. The layout is one flags
 * byte, then optionally three 4-byte addresses (subnet mask, gateway, DNS server) and a
 * length-prefixed ASCII host name. Fields the data does not reach keep the defaults set by the
 * NetworkConfig constructor.
 */
package tlv;

import discovery.AddressBytes;

import java.net.InetAddress;
import java.util.LinkedList;

public class NetworkConfigRecord extends TlvRecord {
    public NetworkConfigRecord() {this.type = 0x24;}

    public static class NetworkConfig {
        private boolean enabled = true;
        private boolean autoConfig = false;
        private InetAddress subnetMask, gateway, dnsServer;        
        private String hostName = "";

        /**
         * These defaults survive when the record holds only the flags byte or is cut short.
         */
        public NetworkConfig() {
            try {
                subnetMask = InetAddress.getByName("255.255.0.0");
                gateway = InetAddress.getByName("0.0.0.0");
                dnsServer = InetAddress.getByName("0.0.0.0");
            }
            catch (Exception e) {}
        }

        static NetworkConfig parse(final byte[] rawData) {
            final NetworkConfig ncfg = new NetworkConfig();

            // Copying into a list lets takeBytes and takeString consume the bytes front to back
            // without tracking an offset.
            LinkedList<Byte> bytes = new LinkedList<Byte>();
            for (int n = 0; n < rawData.length; n++) bytes.add(rawData[n]);

            // Bit 0 sets enabled and bit 1 sets autoConfig; e.g. 0x03 sets both and 0x02 sets only
            // autoConfig. At least one byte is required: on an empty array pollFirst yields null,
            // and unboxing it throws outside the try.
            final int flags = bytes.pollFirst().byteValue();
            ncfg.enabled = (flags & 1) == 1;
            ncfg.autoConfig = (flags & 2) == 2;

            if (bytes.size() > 0) {
                // A failure part way through, such as running out of bytes, is swallowed; fields
                // already parsed are kept and the rest stay at their defaults.
                try {
                    byte[] buffer;

                    buffer = takeBytes(bytes, 4);
                    AddressBytes.normalize(buffer);
                    ncfg.subnetMask = InetAddress.getByAddress(buffer);

                    buffer = takeBytes(bytes, 4);
                    AddressBytes.normalize(buffer);
                    ncfg.gateway = InetAddress.getByAddress(buffer);

                    buffer = takeBytes(bytes, 4);
                    AddressBytes.normalize(buffer);
                    ncfg.dnsServer = InetAddress.getByAddress(buffer);

                    ncfg.hostName = takeString(bytes);
                }
                catch (Exception e) {}
            }

            return ncfg;
        }

        public boolean isEnabled() {return enabled;}
        public boolean isAutoConfig() {return autoConfig;}
        public InetAddress getSubnetMask() {return subnetMask;}
        public InetAddress getGateway() {return gateway;}
        public InetAddress getDnsServer() {return dnsServer;}
        public String getHostName() {return hostName;}
    }

    /**
     * Parses data afresh on every call, so the result reflects the latest setData.
     */
    public NetworkConfig getConfig() {return NetworkConfig.parse(data);}    

}
