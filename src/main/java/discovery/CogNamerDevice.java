/*
 * Builds a device summary from the TLV attributes of a reply or acknowledgement packet, keeping
 * only the device id (type 32), name (type 34) and IP address (type 35). The two public
 * constructors limit the source to those packet kinds, and both hand the packet to the private
 * constructor, which walks every attribute once. Other known record types are cast and read
 * without being stored, and unknown types fall through the switch untouched.
 */
package discovery;

import packet.AckPacket;
import packet.Packet;
import packet.ReplyPacket;
import tlv.AddressRecord;
import tlv.DescriptionRecord;
import tlv.MacAddressRecord;
import tlv.MapRecord;
import tlv.ModelRecord;
import tlv.NetworkConfigRecord;
import tlv.SerialRecord;
import tlv.ShortRecord;
import tlv.StringRecord;
import tlv.TimeRecord;
import tlv.TlvRecord;

import java.io.Serializable;
import java.net.InetAddress;

public class CogNamerDevice implements Serializable {
    private String mName;
    private InetAddress mIpAddress;
    private int mDeviceId;

    public CogNamerDevice(ReplyPacket replyPacket) {
        this((Packet)replyPacket);
    }

    public CogNamerDevice(AckPacket ackPacket) {
        this((Packet)ackPacket);
    }

    private CogNamerDevice(Packet packet) {
        // Records are applied in list order, so a repeated type overwrites the earlier value; a
        // field whose record never appears keeps its default (null, or 0 for the id).
        for(TlvRecord tlv : packet.getAttributes()) {
            // Each case casts to the record class expected for that type, so a record of another
            // class under a known type throws ClassCastException out of the constructor.
            switch (tlv.getType()) {
                case 33:
                    MacAddressRecord macAdr = ((MacAddressRecord) tlv);
                    byte[] tmp = macAdr.getData();
                    String mac = macAdr.formatMac();
                    break;
                case 35:
                    mIpAddress = ((AddressRecord)tlv).getAddress();
                    break;
                case 36:
                    // The network settings are not kept, so they are not parsed: an empty record
                    // must not drop the device.
                    NetworkConfigRecord networkConfig = (NetworkConfigRecord) tlv;
                    break;
                case 34:
                    mName = ((StringRecord) tlv).getValue();
                    break;
                case 32:
                    mDeviceId = ((ShortRecord)tlv).getValue();
                    break;
                case 37:
                    String deviceModel = ((ModelRecord) tlv).getModel();
                    break;
                case 38:
                    String serialNum = ((SerialRecord) tlv).getSerial();
                    break;
                case 39:
                    String desc = ((DescriptionRecord) tlv).getDescription();
                    break;
                case 40:
                    ((TimeRecord) tlv).getTime();
                    break;
                case 43:
                    // a missing or non-numeric telnet entry is ignored
                    try {
                        // A missing entry makes the unboxing cast throw NullPointerException,
                        // which the catch below absorbs.
                        int telnet = (int) ((long) ((MapRecord) tlv).getEntries().get("telnet"));
                    } catch (Exception ex) {
                        //ignore
                    }
                    break;
            }
        }
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String toString() {
        return "CogNamerDevice [mName=" + mName + ", mIpAddress=" + mIpAddress + "]";
    }
}
