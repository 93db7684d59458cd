/*
 * Reversibly scrambles bytes over a 64-character alphabet of lowercase letters, digits, '_', '-'
 * and uppercase letters; other bytes pass through unchanged. encode picks a random seed, writes
 * its alphabet character as the first output byte, then shifts each alphabet byte's index by a
 * mask from a seeded generator. decode reads the seed back from the first byte, replays the same
 * mask sequence and subtracts. Both sides must drive the generator identically: one priming call
 * with the seed set, then the seed cleared and one call per data byte. The String overloads
 * convert through UTF-8 on encode and through char-to-byte casts on decode.
 */
package tlv;

import java.security.SecureRandom;

final class ScrambleCodec {

    private static class ScrambleState {
        int seed;
        int state;
    }

    /**
     * The index order must match alphabetIndex: a-z at 0-25, digits at 26-35, '_' at 36, '-' at
     * 37, A-Z at 38-63.
     */
    private static byte[] alphabet;
  
    static {
        try {
            alphabet = new byte[64];

            int n = 0;
            int i;
    
            for (i = 'a'; i <= 'z'; i++) {
                alphabet[n++] = (byte) i;
            }
            for (i = '0'; i <= '9'; i++) {
                alphabet[n++] = (byte) i;
            }
            alphabet[n++] = (byte) '_';
            alphabet[n++] = (byte) '-';
            for (i = 'A'; i <= 'Z'; i++) {
                alphabet[n++] = (byte) i;
            }
        }
        catch (Exception e) {
          alphabet = null;
        }
    }

    public static byte[] encode(String data) {
        // A null string and a UTF-8 failure both yield an empty array, since encode(null) returns
        // one.
        if (data == null || data.length() == 0) return new byte[0];
        byte[] bytes = null;
        try {
          bytes = data.getBytes("UTF-8");
        }
        catch (Exception e) {
        }
        return encode(bytes);
    }

    public static byte[] encode(byte[] data) {
        if (data == null || data.length == 0) return new byte[0];

        // Output is one byte longer than the input, to hold the seed character.
        byte[] result = new byte[data.length + 1];

        // the first output byte carries the seed
        ScrambleState ss = new ScrambleState();

        if (data.length == 0) return null;

        // nextDouble in [0,1) times 63 truncates to 0..62, so the seed is 1..63 and never 0; a
        // zero seed would not reset the generator state.
        ss.seed = (int) (new SecureRandom().nextDouble() * 63) + 1;
        result[0] = (byte) alphabet[ss.seed];

        int n = 0;
        int i, mask, chunknum, index;

        // This priming call loads the state from the seed; clearing the seed afterwards lets later
        // calls continue the sequence instead of resetting it.
        Random.generateScramblingState(ss);
        ss.seed = 0;

        for (i = 0; i < data.length; i++) {
            // The generator returns at most 254, so % 64 gives a mask of 0..63.
            mask = Random.generateScramblingState(ss) % 64;

            // For characters outside the alphabet, alphabetIndex returns the negated byte, so
            // negating it again copies such bytes through unchanged.
            index = alphabetIndex(data[i]);
            if (index >= 0) {
                // Example: mask 10 and 'A' (index 38) give 48, which is written as 'K'.
                chunknum = (mask + index) % 64;
                result[++n] = (byte) alphabet[chunknum];
            }
            else result[++n] = (byte) -index;

        }

        return result;
    }

    public static String decode(String data) {
        if (data == null || data.isEmpty()) return "";
        // Each char is narrowed to its low byte here and widened back to a char below, so the
        // round trip matches only for chars up to 0x7F.
        byte[] bytes = new byte[data.toCharArray().length];
        int i;
        for (i = 0; i < bytes.length; i++) {
          bytes[i] = (byte) data.toCharArray()[i];
        }
        bytes = ScrambleCodec.decode(bytes); 
        char[] chars = new char[bytes.length];
        for (i = 0; i < chars.length; i++) {
          chars[i] = (char) bytes[i];
        }
        return new String(chars);
    }

    public static byte[] decode(byte[] data) {
        if (data == null || data.length == 0) return new byte[0];

        // The seed byte is dropped, so the output is one byte shorter than the input; a one-byte
        // input decodes to an empty array.
        byte[] result = new byte[data.length - 1];

        // the first input byte carries the seed
        ScrambleState ss = new ScrambleState();

        // Recovering the seed from the first character and priming the generator the same way as
        // encode reproduces the encoder's mask sequence.
        ss.seed = alphabetIndex(data[0]);
        Random.generateScramblingState(ss);
        ss.seed = 0;

        int i, n, mask, index, chunknum;

        for (i = 1; i < data.length; i++) {
            n = Random.generateScramblingState(ss) % 64;

            index = alphabetIndex(data[i]);            
            if (index >= 0) {                
                // Subtracting with wrap-around inverts encode: 'K' (48) with mask 10 gives 38,
                // 'A'; with mask 50 it gives -2 + 64 = 62, 'Y'.
                chunknum = index - n;
                if (chunknum < 0) chunknum += 64;
                result[i - 1] = (byte) alphabet[chunknum];
            }
            else result[i - 1] = (byte) -index;
        }

        return result;
    }

    private static class Random {
        static int generateScramblingState(ScrambleState ss) {
            /*
            linear congruential step: state = state * 3417 + 23
            a non-zero seed first resets the state to the negated seed;
            the result is bits 5..11 of the new state, shifted right by 4
            */
            if (ss.seed != 0) ss.state = -ss.seed;

            ss.state = ss.state * 3417 + 23;
            // Masking with 0xfe0 keeps the value non-negative and below 0x1000, so the shift
            // yields 0..254.
            return nicerShift(ss.state & 0xfe0, 4);
        }
        
        private static int nicerShift(int state, int shift) {
            /*
            right shift with a correction term for negative values
            */
            if (state >= 0) {
                return state >> shift;
            }
            return (state >> shift) + (2 << (~shift));
        }
    }

    private static int alphabetIndex(int chr) {
		// Masking first makes signed bytes compare as 0..255.
		chr = chr & 0xff;
		if ( chr >= 'a' && chr <= 'z' ) {
			return chr - 'a';
		}
		if ( chr >= 'A' && chr <= 'Z' ) {
			// Uppercase letters follow the 26 lowercase letters, 10 digits and two symbols, so 'A'
			// maps to 38 and 'Z' to 63.
			return chr - 'A' + 26 + 12;
		}
		if ( chr >= '0' && chr <= '9' ) {
			return chr - '0' + 26;
		}
		if ( chr == '_' ) {
			return 36;
		}
		if ( chr == '-' ) {
			return 37;
		}
		return -chr;
    }
}
