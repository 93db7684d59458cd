/*
 * Combines unsigned byte values, lowest-order first, into a long for PrimitiveCodec's stream
 * readers; a null array or one shorter than needed throws IllegalArgumentException, and extra
 * elements are ignored.
 */
package discovery;

public class ByteDecoder {

    public static long readShort(int[] bytes)
    {
        long val;

        if (bytes != null)
        {
            if (bytes.length >= 2) {
                // Little-endian: for {0x34, 0x12} the result is 0x12 * 256 + 0x34 = 0x1234.
                val  = (
                              (bytes[1]     <<  8) +
                              (bytes[0])
                );
            }
            else
            {
                throw new IllegalArgumentException("Array too small");
            }
        }
        else
        {
            throw new IllegalArgumentException("Argument is null");
        }

        return val;
    }

    public static long readInt(int[] bytes)
    {
        long val;

        if (bytes != null)
        {
            if (bytes.length >= 4)
            {
                // The top byte is widened to long before shifting, so a value of 0x80 or more
                // lands at bit 31 as a positive number.
                val = (
                        ((long) bytes[3] << 24) +
                        (bytes[2]   << 16) +
                        (bytes[1]   <<  8) +
                        (bytes[0])
                );

            }
            else
            {
                throw new IllegalArgumentException("Array too small.");
            }
        }
        else
        {
            throw new IllegalArgumentException("Argument is null.");
        }

        return val;
    }
}
