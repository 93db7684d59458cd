package com.solvilio.cmbsdk.readerdevice;

import static org.junit.Assert.assertEquals;

import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;

import org.junit.Test;

/** How the bytes of a read string become text. */
public class ReadStringDecoderTest {
    private final ReadStringDecoder decoder = new ReadStringDecoder();
    private final byte[] latin = {'c', (byte) 0xE9, 0x1D};

    @Test
    public void encodingSettingThenReportedCharsetThenSymbologyDefaultDecide() {
        assertEquals("", decoder.decode(new byte[0], ReadStringEncoding.UTF_8, null, Symbology.QR));
        // An explicit encoding wins over the charset the reader reports.
        assertEquals("c\u00E9\u001D", decoder.decode(latin, ReadStringEncoding.ISO_8859_1, "UTF-8", Symbology.QR));
        assertEquals("c<0xE9><0x1D>", decoder.decode(latin, ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE, "UTF-8", Symbology.QR));
        // AUTO (or none) takes the reported charset, else Aztec's ISO-8859-1 or UTF-8 for the rest.
        assertEquals("c\u00E9\u001D", decoder.decode(latin, ReadStringEncoding.AUTO, "ISO-8859-1", Symbology.QR));
        assertEquals("c\u00E9\u001D", decoder.decode(latin, null, null, Symbology.AZTECCODE));
        assertEquals("c\uFFFD\u001D", decoder.decode(latin, ReadStringEncoding.AUTO, null, Symbology.QR));
        // A charset name this runtime does not know gives escaped ASCII.
        assertEquals("c<0xE9><0x1D>", decoder.decode(latin, ReadStringEncoding.AUTO, "no-such-charset", Symbology.QR));
        assertEquals("plain", decoder.decode("plain".getBytes(), ReadStringEncoding.AUTO, "no-such-charset", Symbology.QR));
    }
}
