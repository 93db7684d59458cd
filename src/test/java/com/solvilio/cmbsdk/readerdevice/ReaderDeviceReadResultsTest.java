/*
 * Drives a connected Bluetooth ReaderDevice through four scans in one test and checks the
 * ReadResults each one delivers: a plain single code, a GS1 Data Matrix under the GS1 parser, two
 * codes with image and graphics enabled, and a read that finds nothing. Setup, teardown,
 * connection, the event list and the reader all come from a BluetoothReaderDeviceTest instance,
 * and scan() waits on that shared event list. Settings changed on the device and the reader carry
 * over into later scans, so the steps depend on their order.
 */
package com.solvilio.cmbsdk.readerdevice;

import static com.solvilio.cmbsdk.TestHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Read results of a ReaderDevice (the Bluetooth one, on the stand-in reader). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReaderDeviceReadResultsTest {
    /**
     * Used as a fixture rather than run as a test: its reader, readerDevice and events list are
     * the state every step here reads and changes.
     */
    private final BluetoothReaderDeviceTest bt = new BluetoothReaderDeviceTest();

    @Before
    public void setUp() {
        bt.setUp();
    }

    @After
    public void tearDown() {
        bt.tearDown();
    }

    @Test
    public void readerDeliversOneCodeGs1SeveralCodesWithImageAndGraphicsAndABadRead() throws Exception {
        // connect returns null when the connection succeeds; any returned error fails the test
        // here.
        assertNull(bt.connect(true));
        ReaderDevice device = bt.readerDevice;
        // A freshly connected device starts with the parser's default encoding, which later
        // setReadStringEncoding calls change.
        assertEquals(ReadResultParser.defaultEncoding, device.getReadStringEncoding());

        ReadResults one = scan();
        // A single code yields no sub results, only the top result.
        assertNull(one.getSubResults());
        ReadResult code = one.getResultAt(0);
        assertTrue(code.isGoodRead());
        assertEquals("STANDIN-0001", code.getReadString());
        assertEquals(Symbology.QR, code.getSymbology());
        assertFalse(code.getIsGS1());
        // The ID must be positive and must also appear as the id attribute of a result element in
        // the XML, which ties the parsed result to the reader's XML.
        assertTrue(code.getID() > 0 && one.getXml().contains("<result id=\"" + code.getID() + "\""));
        assertNull(code.getParsedText());

        device.setParser(ReaderDevice.ResultParser.GS1);
        device.setReadStringEncoding(ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE);
        bt.reader.setSymbology("Data Matrix", true);
        // The 0x1D group separator ends the variable-length field after 10 so that 21 starts a new
        // one; the show-non-printable encoding renders it as <0x1D> in the read string.
        bt.reader.setReadString("01095011015300031725010110ABC123\u001D2112345");
        ReadResult gs1 = scan().getResultAt(0);
        assertTrue(gs1.getIsGS1());
        assertEquals(Symbology.DATAMATRIX, gs1.getSymbology());
        assertEquals("01095011015300031725010110ABC123<0x1D>2112345", gs1.getReadString());
        assertEquals("(01) 09501101530003\n(17) 250101\n(10) ABC123\n(21) 12345", gs1.getParsedText());
        assertEquals("{\"01\":\"09501101530003\",\"17\":\"250101\",\"10\":\"ABC123\",\"21\":\"12345\"}",
                gs1.getParsedJSON());

        device.setReadStringEncoding(ReadStringEncoding.AUTO);
        device.enableImage(true);
        device.enableImageGraphics(true);
        bt.reader.setReadStrings("CODE-A", "CODE-\u00C9");
        ReadResults several = scan();
        // Enabling image and graphics must make the device send this result-type command to the
        // reader.
        assertTrue(bt.reader.getCommands().contains("SET DATA.RESULT-TYPE 26"));
        assertEquals("CODE-A\r\nCODE-\u00C9", several.getResultAt(0).getReadString());
        // The top result joins the codes with CRLF, and each code also arrives as its own sub
        // result.
        assertEquals(2, several.getSubResults().size());
        for (int i = 0; i < 2; i++) {
            ReadResult sub = several.getSubResults().get(i);
            assertEquals(i == 0 ? "CODE-A" : "CODE-\u00C9", sub.getReadString());
            // Sub IDs count down from the top result's ID: with a top ID of 10, the subs are 9 and
            // 8.
            assertEquals(several.getResultAt(0).getID() - i - 1, sub.getID());
            assertEquals('B', sub.getImageData()[0]); // the BMP image of the read
            assertTrue(sub.getImageGraphics().startsWith("<svg id="));
        }

        // Giving no strings makes the read fail, yet a result still arrives, with an empty string
        // and the image.
        bt.reader.setReadStrings();
        ReadResult bad = scan().getResultAt(0);
        assertFalse(bad.isGoodRead());
        assertEquals("", bad.getReadString());
        assertEquals('B', bad.getImageData()[0]);
    }

    /** Triggers a read and returns the ReadResults it delivers. */
    private ReadResults scan() throws InterruptedException {
        // Counting events before starting means only an event added by this scan ends the wait,
        // and only once the newest event is a ReadResults.
        int before = bt.events.size();
        bt.readerDevice.startScanning();
        await(() -> bt.events.size() > before && bt.events.get(bt.events.size() - 1) instanceof ReadResults);
        return (ReadResults) bt.events.get(bt.events.size() - 1);
    }
}
