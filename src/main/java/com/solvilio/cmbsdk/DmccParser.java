/*
 * Turns a stream of single bytes into one ResponseData at a time, using a state machine held in
 * state. The parser reads a "||" header with optional checksum type, command id, response id and
 * response-mode fields. A header ending in '>' marks a command, and one ending in a bracketed
 * status code marks a response. handlePayloadByte then unescapes the payload until CR LF sets the
 * text. The parser waits in FOOTER_LF until beginBinary is called, and binary bytes then arrive
 * through parseByte or writeBinary until AT_MESSAGE_END. The caller must read getMessage before
 * passing the next byte, because parseByte resets a finished message first.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to parse DMCC-formatted data to extract messages. This parser mostly
 * considers only one message at a time. Response messages need to also provide
 * the byte size of the binary data component that follows the ASCII data.
 */
class DmccParser {
	/**
	 * Digits of the header number being read, cleared before each command id, response id and
	 * status code. For "||1:42>" it holds "1" and then "42".
	 */
	private StringBuilder     buffer;
	/**
	 * Binary bytes still expected after beginBinary; reaching zero ends the message.
	 */
	private int               binaryRemaining;
	/**
	 * True after a backslash in the payload, until the next byte decides what the pair means.
	 */
	private Boolean           escaped;
	/**
	 * Unescaped payload bytes of the current message, turned into the message text at CR LF.
	 */
	private List<Byte>        payloadBytes;
	private Logger            logger;
	private ParserState       state;
	private ChecksumType      checksumType;
	/**
	 * Message being built; reset replaces it with a new instance rather than clearing it.
	 */
	private ResponseData      message;
	/**
	 * Only stored and returned here; reset sets it back to zero.
	 */
	private int				  binaryLength;
	private Charset 		  charset = Charset.forName("US-ASCII");
	
	/**
	 * reset clears payloadBytes and buffer, so both must exist before it runs.
	 */
	DmccParser(Logger log) {
		this.payloadBytes = new ArrayList<Byte>();
		this.message = new ResponseData();
		this.buffer = new StringBuilder();
		this.reset();

		this.logger = log;
	}
	
	/**
	 * Only the exact strings "0" and "1" are accepted, so "01" or "2" set ERROR and a checksum
	 * field longer than one digit always fails.
	 */
	private Boolean parseChecksumType(String s) {
		if (s.equals("0")) {
			checksumType = ChecksumType.NoChecksum;
			return true;
		} else if ( s.equals("1")) {
			checksumType = ChecksumType.XorAtFooter;
			return true;
		} else {
			reportError(String.format("invalid checksum type: %s", s));
			return false;
		}
	}
	
	/**
	 * Integer.parseInt rejects values above Integer.MAX_VALUE, so an 11-digit id such as
	 * "99999999999" reports an error instead of wrapping; the response id and status code parsers
	 * behave the same way.
	 */
	private Boolean parseCommandId(String s) {
		try {
			this.message.setCommandId(Integer.parseInt(s));
			return true;
		} catch(NumberFormatException ex) {
			reportError(String.format("invalid command id: %s", s));
			return false;
		}
	}
	
	private Boolean parseResponseId(String s) {
		try {
			this.message.setResponseId(Integer.parseInt(s));
			return true;
		} catch(NumberFormatException ex) {
			reportError(String.format("invalid response id: %s", s));
			return false;
		}
	}
	
	private Boolean parseStatusCode(String s) {
		try {
			this.message.setStatusByValue(Integer.parseInt(s));
			return true;
		} catch(NumberFormatException ex) {
			reportError(String.format("invalid status code: %s", s));
			return false;
		}
	}
	
	/**
	 * Decodes the escapes \\ \n \r \t \" and \| to one byte each. Any other escaped byte keeps
	 * both bytes, so "\x" yields a backslash and 'x', and is logged. A CR moves to FOOTER_CR
	 * without being stored, and an LF in that state completes the text. Bytes between the CR and
	 * the LF are still appended, and the state stays FOOTER_CR.
	 */
	private void handlePayloadByte(byte b) {
		switch(b) {
		case '\\':
			if(this.escaped)  {
				this.payloadBytes.add((byte)'\\');
				this.escaped = false;
			} else {
				this.escaped = true;
			}
			return;
		case 'n':
			if(this.escaped)
			{
				this.payloadBytes.add((byte)'\n');
				this.escaped = false;
				return; 
			}
			break;
		case 'r':
			if(this.escaped) 
			{
				this.payloadBytes.add((byte)'\r');
				this.escaped = false;
				return;
			}
			break;
		case 't':
			if(this.escaped)
			{
				this.payloadBytes.add((byte)'\t');
				this.escaped = false;
				return;
			}
			break;
		case '"':
			if(this.escaped) {
				this.payloadBytes.add((byte)'"');
				this.escaped = false;
				return;
			}
			break;
		case '|':
			if(this.escaped)
			{
				this.payloadBytes.add((byte)'|');
				this.escaped = false;
				return;
			}
			break;
		case 10: // LF
			if(this.state == ParserState.FOOTER_CR)
			{
				this.setState(ParserState.FOOTER_LF);
				
				if (checksumType == ChecksumType.XorAtFooter) {
					if (payloadBytes.size() < 1) {
						reportError("missing checksum byte");
					} else {
						// the checksum byte is stripped from the payload but not verified
						payloadBytes.remove(payloadBytes.size() - 1);
					}									
				}
				

				// When the checksum byte is missing, reportError has just set ERROR, so no text is
				// set; otherwise the state here is FOOTER_LF.
				if (this.state != ParserState.ERROR) {
					this.message.setText(new String(toByteArray(payloadBytes), charset));
					payloadBytes.clear();
				}
				
				return;
			}
			break;
		case 13: // CR
			if(this.state != ParserState.FOOTER_CR)
			{
				// A backslash directly before CR has no escape to complete, so it is kept as a
				// literal backslash.
				if (this.escaped)
				{
					this.payloadBytes.add((byte)'\\');
					this.escaped = false;
				}
				this.setState(ParserState.FOOTER_CR);
				return;
			}
			break;
		default:
			if (this.escaped) {
				this.payloadBytes.add((byte)'\\');
				this.payloadBytes.add(b);
				log("DMCC parser", String.format("invalid escaped character: '%d', accepted as '\\%d'", b, b));
				this.escaped = false;
				return;
			}
		}
		
		// Plain bytes, an LF outside FOOTER_CR and a further CR inside it are stored unchanged.
		this.payloadBytes.add(b);
	}
	
	/**
	 * beginBinary only enters BINARY_DATA with a positive count, so the decrement reaches zero
	 * exactly at the last expected byte.
	 */
	private void writeBinaryByte(byte b) {
		this.message.getBuffer().write(b);
		if(--this.binaryRemaining == 0) {
			this.setState(ParserState.AT_MESSAGE_END);
		}
	}
	
	/**
	 * Runs at the start of each parseByte, so a finished or failed message is discarded only when
	 * the next byte arrives.
	 */
	private void resetIfDone() {
		if(this.state == ParserState.EMPTY
				|| this.state == ParserState.AT_MESSAGE_END) {
			this.reset();
		}
		
		if(this.state == ParserState.ERROR) {
			this.reset();
		}
	}
	
	private void reportUnexpectedByte(Boolean isReportingFirst, byte b) {
		String byteAsString;
		// Java bytes are signed, so 0x80 to 0xFF are negative and also print in hex; for example
		// 0xC3 prints as "<0xC3>".
		if (b < 32) byteAsString = String.format("<0x%02X>", b);
		else byteAsString = new String(new byte[] { b }, charset);
		
		reportError(String.format("unexpected byte: %s (%s | is expected)", byteAsString, isReportingFirst ? "first" : "second"));
	}
	
	/**
	 * ERROR stops parsing the current message, and the next parseByte starts afresh through
	 * resetIfDone.
	 */
	private void reportError(String message) {
		log("DMCC parser", String.format("parse error: %s", message));
		this.setState(ParserState.ERROR);
	}
	
	private void log(String tag, String message) {
		if (logger != null && logger.isEnabled()) {
			logger.log(tag, message);
		}
	} 
	
	/**
	 * Copies the boxed list into a primitive array for the String constructor.
	 */
	private byte[] toByteArray(List<Byte> bytes) {
		byte[] result = new byte[bytes.size()];
		
		int i = 0;
		for (byte b : bytes) {
			result[i++] = b;
		}
		
		return result;
	}

	/**
	 * reset replaces this instance rather than clearing it, so a reference taken earlier keeps its
	 * data.
	 */
	ResponseData getMessage() { return this.message; }
	ParserState getState() { return this.state; }
	
	int getBinaryLength() { return binaryLength; }
	void setBinaryLength(int length) { binaryLength = length; }
	
	/**
	 * checksumType returns to NoChecksum, so a header without a checksum field strips no footer
	 * byte.
	 */
	void reset() {
		this.checksumType = ChecksumType.NoChecksum;
		this.message = new ResponseData();
		this.setState(ParserState.EMPTY);
		this.buffer.setLength(0);
		this.escaped = false;
		this.payloadBytes.clear();
		this.binaryRemaining = 0;
		this.binaryLength = 0;
	}

	ParserState parseByte(byte b) {
		this.resetIfDone();
		
		// US-ASCII decoding turns bytes 0x80 to 0xFF into the replacement character, which fails
		// every digit and symbol test below.
		char c = new String(new byte[] { b }, charset).charAt(0);
		
		switch(this.state) {
		case EMPTY:
			if(b == '|')
			{
				this.setState(ParserState.HEADER_BAR1);
			}
			else
			{
				this.reportUnexpectedByte(true, b);
			}
			break;
			
		case HEADER_BAR1:
			if (b != '|')
			{
				reportUnexpectedByte(false, b);
				break;
			}
			this.setState(ParserState.HEADER_BAR2);
			break;
		
		case HEADER_BAR2:
			// Each header field is optional: a digit starts the checksum type, and ':', ';', '>'
			// or '[' skip ahead to later fields.
			if (Character.isDigit(c)){
				this.buffer.append(c);
				this.setState(ParserState.HEADER_FIRST_NUM);
			} else if (c == ':') {
				this.setState(ParserState.HEADER_COLON1);
			} else if (c == ';') {
				this.setState(ParserState.HEADER_SEMICOLON);
			} else if (c == '>') {
				this.setState(ParserState.HEADER_COMMAND_END);
			}
			else if (c == '[') {
				this.message.setKind(MessageType.Response);
				this.setState(ParserState.STATUS_OPEN_BRACKET);
			} else {
				reportError(String.format("invalid character after second bar: 0x%02X",b));
			}
			
			break;
		case HEADER_FIRST_NUM:
			if(Character.isDigit(c)) {
				this.buffer.append(c);
			}
			else if (parseChecksumType(this.buffer.toString())) {
				if (c == ':') {
					this.setState(ParserState.HEADER_COLON1);
				} else if (c == ';') {
					this.setState(ParserState.HEADER_SEMICOLON);
				} else if (c == '>') {
					this.message.setKind(MessageType.Command);
					this.setState(ParserState.HEADER_COMMAND_END);
				} else if (c == '[') {
					this.message.setKind(MessageType.Response);
					this.setState(ParserState.STATUS_OPEN_BRACKET);
				} else {
					reportError(String.format("invalid character after header number: 0x%02X", b));
				}
			}
			
			break;
		case HEADER_COLON1:
			if(Character.isDigit(c)) {
				this.buffer.setLength(0);
				this.buffer.append(c);
				this.setState(ParserState.HEADER_COMMAND_ID);
			}
			else if(c == ':') {
				this.setState(ParserState.HEADER_COLON2);
			}
			else if (c == ';') {
				this.setState(ParserState.HEADER_SEMICOLON);
			}
			else if (c == '>') {
				this.message.setKind(MessageType.Command);
				this.setState(ParserState.HEADER_COMMAND_END);
			}
			else if (c == '[') {
				this.message.setKind(MessageType.Response);
				this.setState(ParserState.STATUS_OPEN_BRACKET);
			}
			else {
				reportError(String.format("invalid character after header colon: 0x%02X", b));
			}
			
			break;
		case HEADER_COMMAND_ID:
			if(Character.isDigit(c)) {
				this.buffer.append(c);
			}
			else if(parseCommandId(this.buffer.toString())) {
				if (c == ':') {
					this.setState(ParserState.HEADER_COLON2);
				} else if (c == ';') {
					this.setState(ParserState.HEADER_SEMICOLON);
				} else if (c == '>') {
					this.message.setKind(MessageType.Command);
					this.setState(ParserState.HEADER_COMMAND_END);
				} else if (c == '[') {
					this.message.setKind(MessageType.Response);
					this.setState(ParserState.STATUS_OPEN_BRACKET);
				} else {
					reportError(String.format("invalid character after command id: 0x%02X", b));
				}
			}
			
			break;
		
		case HEADER_COLON2:
			if(Character.isDigit(c)) {
				this.buffer.setLength(0);
				this.buffer.append(c);
				this.setState(ParserState.HEADER_RESPONSE_ID);
			}
			else if (c == ';') {
				this.setState(ParserState.HEADER_SEMICOLON);
			}
			else if (c == '>') {
				this.message.setKind(MessageType.Command);
				this.setState(ParserState.HEADER_COMMAND_END);
			}
			else if (c == '[') {
				this.message.setKind(MessageType.Response);
				this.setState(ParserState.STATUS_OPEN_BRACKET);
			}
			else {
				reportError(String.format("invalid character after header colon: 0x%02X", b));
			}
			break;
		
		case HEADER_RESPONSE_ID:
			if(Character.isDigit(c)) {
				this.buffer.append(c);
			}
			else if(parseResponseId(this.buffer.toString())) {
				if(c == ';') {
					this.setState(ParserState.HEADER_SEMICOLON);
				}
				else if (c == '>') {
					this.message.setKind(MessageType.Command);
					this.setState(ParserState.HEADER_COMMAND_END);
				}
				else if (c == '[') {
					this.message.setKind(MessageType.Response);
					this.setState(ParserState.STATUS_OPEN_BRACKET);
				}
				else {
					reportError(String.format("invalid character after response id: 0x%02X", b));
				}
			}
			
			break;
		// Only one '0' or '1' is allowed here, and only '>' may follow it, so a response header
		// cannot carry this flag.
		case HEADER_SEMICOLON:
			if (c == '1') {
				this.message.setType(ResponseMode.Send);
				this.setState(ParserState.HEADER_RESP_MODE_FLAG);
			}
			else if (c == '0'){
				this.message.setType(ResponseMode.DoNotSend);
				this.setState(ParserState.HEADER_RESP_MODE_FLAG);
			}
			else {
				reportError(String.format("invalid character after command id: 0x%02X", b));
			}
			
			break;
		
		case HEADER_RESP_MODE_FLAG:
			if (c == '>') {
				this.message.setKind(MessageType.Command);
				this.setState(ParserState.HEADER_COMMAND_END);
			}
			else {
				reportError(String.format("invalid character after response mode flag: 0x%02X", b));
			}
			
			break;
		
		// For "||>\r\n", the CR arrives here, enters PAYLOAD and then FOOTER_CR, and the LF sets
		// an empty text.
		case HEADER_COMMAND_END:
		case STATUS_CLOSE_BRACKET:
			// the header is complete, so this byte is the first one of the payload
			this.setState(ParserState.PAYLOAD);
			this.handlePayloadByte(b);
			break;
			
		case STATUS_OPEN_BRACKET:
			if(Character.isDigit(c)) {
				this.buffer.setLength(0);
				this.buffer.append(c);
				this.setState(ParserState.STATUS_CODE);
			}
			else {
				reportError(String.format("invalid character after opening bracket: 0x%02X", b));
			}
			
			break;

		// The status code is read like the ids, and only ']' may end it, as in "[0]".
		case STATUS_CODE:
			if(Character.isDigit(c)) {
				this.buffer.append(c);
			}
			else if (parseStatusCode(this.buffer.toString())) {
				if (c == ']') {
					this.setState(ParserState.STATUS_CLOSE_BRACKET);
				} else {
					reportError(String.format("invalid character in status code: 0x%02X", b));
				}
			}			
			break;
			
		case PAYLOAD:
			this.handlePayloadByte(b);
			break;
		
		case FOOTER_CR:
			this.handlePayloadByte(b);
			break;
		
		// Bytes after CR LF are ignored until beginBinary or reset changes the state.
		case FOOTER_LF:
			break;
		
		case BINARY_DATA:
			this.writeBinaryByte(b);
			break;
			
		case AT_MESSAGE_END:
			break;
			
		default:
			reportError(String.format("invalid parser state: %s", this.state.toString()));
		}
		
		return this.state;
	}
	
	void setState(ParserState newState) {
		this.state = newState;
	}
	
	/**
	 * A length of zero or less ends the message at once with no binary stream; a positive length
	 * allocates a stream sized for it.
	 */
	void beginBinary(int length) {
		if (length > 0) {
			this.binaryRemaining = length;
			this.message.setBuffer(new ByteArrayOutputStream(this.binaryRemaining));
			this.setState(ParserState.BINARY_DATA);
		} else {
			this.setState(ParserState.AT_MESSAGE_END);
		}
	}
	
	/**
	 * A block larger than binaryRemaining sets ERROR and writes none of it. For example, with 10
	 * remaining, a write of 4 leaves 6, and a later write of 7 fails.
	 */
	void writeBinary(byte[] buffer, int bufferOffset, int size) {
		if (binaryRemaining < size) {
			this.setState(ParserState.ERROR);
			return;
		}
		
		this.message.getBuffer().write(buffer, bufferOffset, size);
		
		binaryRemaining -= size;
		
		if(this.binaryRemaining == 0) {
			this.setState(ParserState.AT_MESSAGE_END);
		}
	}
	
	/**
	 * Each state is named after the last token consumed; FOOTER_LF means the text is complete and
	 * binary data has not started.
	 */
	enum ParserState
	{
		EMPTY,
		ERROR,
		AT_HEADER_END,
		AT_MESSAGE_END,
		HEADER_BAR1,
		HEADER_BAR2,
		HEADER_CHECKSUM_TYPE,
		HEADER_COLON1,
		HEADER_COMMAND_ID,
		HEADER_SEMICOLON,
		HEADER_RESP_MODE_FLAG,
        HEADER_COMMAND_END,
        PAYLOAD,
        CHECKSUM,
        FOOTER_CR,
        FOOTER_LF,
		HEADER_COLON2,
		HEADER_RESPONSE_ID,
        STATUS_OPEN_BRACKET,
        STATUS_CODE,
        STATUS_CLOSE_BRACKET,   
        BINARY_DATA,
		HEADER_FIRST_NUM
	}
}
