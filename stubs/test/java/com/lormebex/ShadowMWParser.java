/*
 * Stand-in for the native parser library behind com.lormebex.MWParser, which cannot be loaded
 * here: a Robolectric shadow (registered in src/test/resources/robolectric.properties) that lets
 * MWParser load without its library and answers its two natives in Java. It serves the GS1 parser
 * (the first argument is the ordinal of ReaderDevice.ResultParser): the GS1 element strings in the
 * code's data become "(AI) value" lines and a JSON object keyed by AI. Other parsers, and data
 * that is not GS1, answer null.
 */
package com.lormebex;

import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(value = MWParser.class, isInAndroidSdk = false)
public class ShadowMWParser {
    /** GS, which stands for FNC1 between element strings. */
    private static final char GS = 0x1D;

    @Implementation
    protected static void __staticInitializer__() {
        // There is no native library to load.
    }

    @Implementation
    protected static String MWPgetFormattedText(int parser, byte[] data) {
        List<String[]> elements = gs1(parser, data);
        if (elements == null) return null;
        StringBuilder text = new StringBuilder();
        for (String[] e : elements) {
            text.append(text.length() > 0 ? "\n" : "").append('(').append(e[0]).append(") ").append(e[1]);
        }
        return text.toString();
    }

    @Implementation
    protected static String MWPgetJSON(int parser, byte[] data) {
        List<String[]> elements = gs1(parser, data);
        if (elements == null) return null;
        JSONObject json = new JSONObject();
        try {
            for (String[] e : elements) json.put(e[0], e[1]);
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    /**
     * Splits GS1 data (an optional symbology identifier such as "]d2", an optional leading FNC1,
     * then element strings, variable-length ones ended by FNC1) into {AI, value} pairs; null for
     * another parser or data that does not parse.
     */
    private static List<String[]> gs1(int parser, byte[] data) {
        if (parser != ReaderDevice.ResultParser.GS1.ordinal() || data == null) return null;
        String s = new String(data, StandardCharsets.ISO_8859_1);
        int i = s.startsWith("]") ? 3 : 0;
        while (i < s.length() && s.charAt(i) == GS) i++;
        List<String[]> elements = new ArrayList<>();
        while (i < s.length()) {
            if (!digits(s, i, 2)) return null;
            int prefix = Integer.parseInt(s.substring(i, i + 2));
            // The AI's length and a predefined data length follow from its first two digits.
            int aiLength = prefix <= 22 || prefix == 30 || prefix == 37 || prefix >= 90 ? 2
                    : prefix <= 25 || (prefix >= 40 && prefix <= 42) || prefix == 71 ? 3 : 4;
            int fixed = prefix == 0 ? 18 : prefix <= 3 ? 14 : prefix == 4 ? 16 : prefix == 20 ? 2
                    : (prefix >= 11 && prefix <= 19) || (prefix >= 31 && prefix <= 36) ? 6 : prefix == 41 ? 13 : 0;
            if (!digits(s, i, aiLength)) return null;
            String ai = s.substring(i, i + aiLength);
            i += aiLength;
            int end = fixed > 0 ? i + fixed : s.indexOf(GS, i) < 0 ? s.length() : s.indexOf(GS, i);
            if (end > s.length() || end == i || s.substring(i, end).indexOf(GS) >= 0) return null;
            elements.add(new String[] {ai, s.substring(i, end)});
            i = end < s.length() && s.charAt(end) == GS ? end + 1 : end;
        }
        return elements.isEmpty() ? null : elements;
    }

    private static boolean digits(String s, int from, int count) {
        if (from + count > s.length()) return false;
        for (int i = from; i < from + count; i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
        }
        return true;
    }
}
