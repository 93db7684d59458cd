/*
 * Static readers and writers for the wire primitives of Packet and its records: little-endian
 * fixed-width integers, base-128 variable-length integers and length-prefixed UTF-8 strings.
 * Readers return 0, or an empty string, when the stream runs out instead of throwing, so truncated
 * input decodes as zeros.
 */
package discovery;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class PrimitiveCodec {

        private static Charset utf8Charset = Charset.forName("UTF-8");

        protected static long readByte(InputStream stream) throws IOException {
            int b = stream.read();
            if (b == -1) b = 0;
            return b;
        }

        /**
         * Both bytes are read before checking, so a lone remaining byte is consumed and the result
         * is still 0.
         */
        protected static long readUInt16(InputStream stream) throws IOException {
            int[] int16 = new int[2];
            int16[0] = stream.read();
            int16[1] = stream.read();

            if (int16[0] == -1 || int16[1] == -1) {
                return 0L;
            }

            return ByteDecoder.readShort(int16);
        }

        protected static long readUInt32(InputStream stream) throws IOException {
            int[] int32 = new int[4];
            int32[0] = stream.read();
            int32[1] = stream.read();
            int32[2] = stream.read();
            int32[3] = stream.read();

            if (int32[0] == -1 || int32[1] == -1 || int32[2] == -1 || int32[3] == -1) {
                return 0L;
            }

            return ByteDecoder.readInt(int32);
        }

        /**
         * Seven bits per byte, lowest group first, with 0x80 marking that more bytes follow; for
         * 0xAC 0x02 the first gives 44, the second 2 * 128 = 256, total 300.
         */
        protected static long readVarInt(InputStream stream) throws IOException {
            long size = 0;
            long result = 0;
            int b;
            while ((b = stream.read()) != -1) {
                if (b <= 0x7f) {
                    return result + (b * (long)Math.pow(0x80, size));
                }

                result += ((b - 0x80) * (long)Math.pow(0x80, size));
                size++;
            }

            // A stream ending before a byte below 0x80 gives 0, discarding the partial sum.
            return 0L;
        }

        protected static String readString(InputStream stream, int length) throws IOException {
            final byte[] bytes = new byte[length];
            // A short read leaves the rest of the array as zero bytes, which decode as NUL
            // characters.
            if (stream.read(bytes, 0, length) == -1) {
                return "";
            }

            return new String(bytes, utf8Charset);
        }

        protected static byte[] encodeVarInt(int value) {
            // Zero and negative values both encode as a single zero byte.
            if (value < 1) {
                return new byte[1];
            }

            int bitCount = 0;
            int a = value;
            while (a > 0) {
                a = a >>> 1;
                bitCount++;
            }

            // The byte count is the bit count over seven, rounded up: 300 has 9 bits, so 2 bytes,
            // written as 0xAC then 0x02.
            final int length = (int)Math.ceil(bitCount / 7.0);
            final byte[] result = new byte[length];
            int index = 0;
            while (true) {
                if (value <= 0x7f) {
                    result[index] = (byte)value;
                    break;
                }

                result[index] = (byte)(value % 128);
                result[index] += 0x80;
                value = value / 128;
                index++;
            }

            return result;
        }

        protected static byte[] encodeString(String value) {
            final byte[] strBytes = value.getBytes(utf8Charset);
            // The prefix counts UTF-8 bytes, not characters, so one two-byte character gives a
            // length of 2.
            final byte[] length = encodeVarInt(strBytes.length);
            final byte[] result = new byte[length.length + strBytes.length];
            System.arraycopy(length, 0, result, 0, length.length);
            System.arraycopy(strBytes, 0, result, length.length, strBytes.length);
            return result;
        }

}
