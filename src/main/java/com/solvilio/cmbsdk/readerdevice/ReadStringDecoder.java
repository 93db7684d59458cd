/*
 * Turns raw read bytes into a String. decode picks a character set by priority and decodes with
 * it; if that charset is rejected or unsupported, it falls back to decodeBytes, which escapes
 * non-printable bytes. Every non-empty result then passes through applyCharset. A subclass may
 * override charsetFor, applyCharset and escapeNonPrintable; by default the charset is UTF-8, or
 * ISO-8859-1 for Aztec codes, and applyCharset returns the text unchanged. hasEscapes is shared
 * state: escapeNonPrintable sets it, decodeBytes reads it within the same call, and decode clears
 * it when done.
 */
package com.solvilio.cmbsdk.readerdevice;

import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class ReadStringDecoder {
    private final static Charset utf8Charset = StandardCharsets.UTF_8;
    /**
     * Set by escapeNonPrintable when any byte falls outside 0x20..0x7E; decode resets it in its
     * finally block, so it does not carry into the next decode call.
     */
    protected boolean hasEscapes = false;

    private String decodeBytes(byte[] bytes) {
        // If no byte needed escaping, the escaped text equals plain ASCII, so the US-ASCII decode
        // is returned instead; e.g. {0x41,0x0D} stays "A<0xD>" while {0x41,0x42} gives "AB".
        String retVal = escapeNonPrintable(bytes);
        if (!hasEscapes) {
            retVal = new String(bytes, StandardCharsets.US_ASCII);
        }
        return retVal;
    }

    private String defaultCharset(Symbology symbology) {
        String retVal = utf8Charset.toString();
        if (symbology != null) {
            switch (symbology) {
                case AZTECCODE:
                    retVal = StandardCharsets.ISO_8859_1.toString();
                    break;
                default:
                    break;
            }
        }
        return retVal;
    }

    /**
     * Null or empty bytes return "" without touching hasEscapes. An explicit encoding other than
     * AUTO overrides charsetName. With AUTO or null, charsetName is used, and only a null
     * charsetName falls back to charsetFor.
     */
    String decode(byte[] bytes, ReadStringEncoding encoding, String charsetName, Symbology symbology) {
        String retVal = "";
        String charset = null;
        if ((bytes != null) && (bytes.length != 0)) {
            // null here marks "not yet decoded", which lets the ASCII-escape branch skip the
            // Charset step below.
            retVal = null;
            // a given charset name is used as is when no explicit encoding is set
            charset = charsetName;
            try {
                try {
                    if (null != encoding && encoding != ReadStringEncoding.AUTO) {
                        if (encoding == ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE) {
                            retVal = decodeBytes(bytes);
                        } else {
                            // The encoding constant's toString becomes the charset name; if
                            // Charset.forName rejects that name, the catch falls back to
                            // decodeBytes.
                            charset = encoding.toString();
                        }
                    } else {
                        if (charsetName == null) {
                            charset = charsetFor(bytes, symbology);
                        }
                    }

                    if (null == retVal) {
                        // unknown or illegal charset names throw IllegalArgumentException
                        Charset c = Charset.forName(charset);
                        retVal = new String(bytes, c);
                    }
                } catch(UnsupportedOperationException | IllegalArgumentException ex) {
                    retVal = decodeBytes(bytes);
                }
            } finally {
                hasEscapes = false;
            }
            // applyCharset receives the original bytes and the decoded text on every non-empty
            // path, including the escaped fallback.
            retVal = applyCharset(bytes, retVal);
        }

        return retVal;
    }

    protected String charsetFor(byte[] bytes, Symbology symbology) {
        return defaultCharset(symbology);
    }

    protected String applyCharset(byte[] bytes, String decodedByteString) {
        return decodedByteString;
    }

    protected String escapeNonPrintable(byte[] bytes) {
        StringBuilder decodedBytes = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns signed bytes into 0..255 before the printable range check.
            int unsignedByte = b & 0xFF;
            if ((unsignedByte >= 0x20) && (unsignedByte < 0x7F)) {
                decodedBytes.append(String.format("%c", unsignedByte));
            } else {
                hasEscapes = true;
                // Escapes use uppercase hex without padding, so 0x0A becomes "<0xA>" and 0xFF
                // becomes "<0xFF>".
                decodedBytes.append(String.format("<0x%X>", unsignedByte));
            }
        }
        return decodedBytes.toString();
    }
}
