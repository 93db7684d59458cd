package com.solvilio.cmbsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The DMCC frame rules the reader events rest on, straight on the parser. */
public class DmccParserTest {
    private final DmccParser parser = new DmccParser(null);

    @Test
    public void headersGiveCommandIdResponseIdAndStatus() {
        assertFrame("||0:5[0]85\r\n", 5, -1, DmccResponseStatus.NO_ERROR, "85");
        assertFrame("||:5[101]\r\n", 5, -1, DmccResponseStatus.INVALID_COMMAND, "");
        assertFrame("||0::7[3]120\r\n", -1, 7, DmccResponseStatus.XML_RESULT, "120");
        assertFrame("||0:5:7[0]x\r\n", 5, 7, DmccResponseStatus.NO_ERROR, "x");
        assertFrame("||::7[1]abc\r\n", -1, 7, DmccResponseStatus.READ_STRING, "abc");
        assertFrame("||[12]33\r\n", -1, -1, DmccResponseStatus.STATUS_EVENT, "33");
        assertFrame("||0:9;1>GET X\r\n", 9, -1, DmccResponseStatus.NO_ERROR, "GET X");
        assertFrame("||:4[77]\r\n", 4, -1, DmccResponseStatus.INVALID_STATUS_CODE, "");
        // With checksum type 1 the last text byte is dropped (not verified).
        assertFrame("||1:6[0]85Z\r\n", 6, -1, DmccResponseStatus.NO_ERROR, "85");
    }

    @Test
    public void malformedHeadersPutTheParserInError() {
        // A checksum type other than 0 or 1, a missing bar, a status that is not a number.
        for (String frame : new String[] {"||2:5[0]x\r\n", "|x", "||0:5[a]\r\n"}) {
            assertNull(frame, parse(frame));
            assertEquals(DmccParser.ParserState.ERROR, parser.getState());
        }
        // The next frame parses again.
        assertFrame("||:8[0]ok\r\n", 8, -1, DmccResponseStatus.NO_ERROR, "ok");
    }

    @Test
    public void textEscapesAreDecoded() {
        assertFrame("||::1[1]a\\\\b\\nc\\rd\\te\\\"f\\|g\\xh\r\n", -1, 1, DmccResponseStatus.READ_STRING,
                "a\\b\nc\rd\te\"f|g\\xh");
        // A raw CR inside the text is dropped and the final CR kept; a backslash at the end stays.
        assertFrame("||::1[1]a\rb\r\n", -1, 1, DmccResponseStatus.READ_STRING, "ab\r");
        assertFrame("||::1[1]a\\\r\n", -1, 1, DmccResponseStatus.READ_STRING, "a\\");
    }

    @Test
    public void binaryPartTakesExactlyTheAnnouncedBytes() {
        parse("||::2[5]4\r\n");
        parser.beginBinary(4);
        assertEquals(DmccParser.ParserState.BINARY_DATA, parser.getState());
        parser.writeBinary(new byte[] {9, 1, 2, 3, 9}, 1, 3);
        assertEquals(DmccParser.ParserState.BINARY_DATA, parser.getState());
        parser.parseByte((byte) 4);
        assertEquals(DmccParser.ParserState.AT_MESSAGE_END, parser.getState());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, parser.getMessage().getBuffer().toByteArray());

        // More bytes than announced are refused; a length of 0 ends the message at once.
        parse("||::3[5]2\r\n");
        parser.beginBinary(2);
        parser.writeBinary(new byte[3], 0, 3);
        assertEquals(DmccParser.ParserState.ERROR, parser.getState());
        parse("||::4[3]x\r\n");
        parser.beginBinary(0);
        assertEquals(DmccParser.ParserState.AT_MESSAGE_END, parser.getState());
    }

    private void assertFrame(String frame, int requestId, int responseId, DmccResponseStatus status, String text) {
        ResponseData message = parse(frame);
        assertEquals(frame, requestId, message.getCommandId());
        assertEquals(frame, responseId, message.getResponseId());
        assertEquals(frame, status, message.getStatus());
        assertEquals(frame, text, message.getText());
        parser.beginBinary(0); // a text frame ends here, as DataManSystem ends it
    }

    /** Feeds the frame; returns the message once its header and text are complete, or null on an error. */
    private ResponseData parse(String frame) {
        for (byte b : frame.getBytes(StandardCharsets.ISO_8859_1)) {
            DmccParser.ParserState state = parser.parseByte(b);
            if (state == DmccParser.ParserState.ERROR) return null;
            if (state == DmccParser.ParserState.FOOTER_LF) return parser.getMessage();
        }
        return null;
    }
}
