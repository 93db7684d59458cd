/*
 * Turns datagrams into Packet objects and Packet objects back into bytes. parse checks a four-byte
 * signature and a header length byte, reads version, type, flags and attribute length, picks a
 * subclass by type and then reads TLV records until the data ends; any exception yields null.
 * encode writes a fixed eight-byte header, a varint of the attribute byte count and each record's
 * bytes in list order. getAttributes returns the packet's own list, so callers build packets by
 * adding to it.
 */
package packet;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import discovery.PrimitiveCodec;
import tlv.TlvRecord;

/**
 * Class to hold a packet sent to and from CogNamer
 *
 */

public class Packet extends PrimitiveCodec {
    protected int type;
    protected int version = 0x00;
    protected int flags = 0x00;
    ArrayList<TlvRecord> attributes = new ArrayList<>();

    Packet() {
    }

    public static Packet parse(byte[] packet, int length) {
        ByteArrayInputStream bais = new ByteArrayInputStream(packet, 0, length);

        try {
            long signature = readUInt32(bais);
            // The four bytes encode writes first, read little-endian, give exactly this value.
            if (signature != 0x4d4e4743L)
                // signature is 'CGNM' in ascii
                return null;

            long packetOffset = readByte(bais);
            if (packetOffset != 0x04L) {
                return null;
            }

            Packet result;
            int version = (int) readByte(bais);
            int packetType = (int) readVarInt(bais);

            switch (packetType) {
                case 0:
                    result = new HeaderPacket();
                    break;

                case 1:
                    result = new HelloPacket();
                    break;

                case 2:
                    result = new RequestPacket();
                    break;

                case 3:
                    result = new BootupPacket();
                    break;

                case 4:
                    result = new StatusPacket();
                    break;

                case 5:
                    result = new ConfigPacket();
                    break;

                case 6:
                    result = new MetaPacket();
                    break;

                case 7:
                    result = new ProbePacket();
                    break;

                case 8:
                    result = new EventPacket();
                    break;

                case 9:
                    result = new NotifyPacket();
                    break;

                case 10:
                    result = new DataPacket();
                    break;

                case 11:
                    result = new StreamPacket();
                    break;

                // Unknown types still parse as a plain Packet carrying the raw type number, so
                // callers can tell them apart through getType.
                default:
                    result = new Packet();
                    result.type = packetType;
                    break;
            }

            result.version = version;
            result.flags = (int) readVarInt(bais);
            long attributesLength = readVarInt(bais);

            // The loop runs until no bytes remain; records for which readRecord returns null are
            // left out.
            while (bais.available() > 0) {
                TlvRecord tlv = TlvRecord.readRecord(bais);
                if (tlv != null)
                    result.attributes.add(tlv);
            }

            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public int getType() {
        return this.type;
    }

    public ArrayList<TlvRecord> getAttributes() {
        return this.attributes;
    }

    public byte[] encode() {
        byte[] data = new byte[8];
        data[0] = 0x43;
        data[1] = 0x47;
        data[2] = 0x4e;
        data[3] = 0x4d;
        data[4] = 0x04;
        // Version, type and flags each take one byte, so values above 255 keep only their low
        // eight bits.
        data[5] = (byte) this.version;
        data[6] = (byte) this.type;
        data[7] = (byte) this.flags;

        // All records together must fit in 512 bytes; more makes arraycopy throw
        // IndexOutOfBoundsException.
        final byte[] attrs = new byte[512];
        int attrSize = 0;
        for (TlvRecord attr : this.attributes) {
            byte[] src = attr.toBytes();
            System.arraycopy(src, 0, attrs, attrSize, src.length);
            attrSize += src.length;
        }

        final byte[] attributes = new byte[attrSize];
        System.arraycopy(attrs, 0, attributes, 0, attrSize);
        // For example, records totalling 20 bytes give the one-byte prefix 0x14, so the packet is
        // 8 + 1 + 20 = 29 bytes.
        byte[] attrLength = PrimitiveCodec.encodeVarInt(attrSize);

        byte[] packet = new byte[data.length + attrLength.length + attributes.length];
        System.arraycopy(data, 0, packet, 0, data.length);
        System.arraycopy(attrLength, 0, packet, data.length, attrLength.length);
        System.arraycopy(attributes, 0, packet, data.length + attrLength.length, attributes.length);

        return packet;
    }

}
