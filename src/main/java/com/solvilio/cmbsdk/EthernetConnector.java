/*
 * Carries the connector's raw bytes over a TCP socket to a given address and port. beginConnect
 * opens the socket within a timeout and keeps its input and output streams, which writeRaw and
 * readRaw then use. closeTransport closes and clears all three.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorState;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

/**
 * Class representing DataMan system connector over Ethernet. (A.k.a. Telnet).
 */
class EthernetConnector extends AbstractSystemConnector {
	private InetAddress address;
	private int port;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	
	/** 
	 * Construct instance using default telnet port.
	 * 
	 * @param address network address to connect to
	 */
	EthernetConnector(InetAddress address) {
		this(address, 23);
	}
	
	/** 
	 * Construct instance using given port.
	 * 
	 * @param address network address to connect to
	 * @param port telnet port to use
	 */
	EthernetConnector(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}

	/**
	 * Returns the milliseconds the connect took. A timeout of zero lets Socket.connect wait
	 * without limit, and SneakyThrows passes its checked exceptions on without declaring them.
	 */
	@Override
	@SneakyThrows
	protected int beginConnect(int timeout) {
		long start = System.currentTimeMillis();

		socket = new Socket();

		socket.connect(new InetSocketAddress(address, port), timeout);
		input = socket.getInputStream();
		output = socket.getOutputStream();

		int elapsed = (int)(System.currentTimeMillis() - start);
		log("EthernetConnector.connectImpl", String.format("TCP connection opened to %s:%d", address.toString(), port));
		return elapsed;		
	}

	/**
	 * Each resource is set to null after closing, so a second call skips it.
	 */
	@Override
	@SneakyThrows
	protected void closeTransport() {
		if (input != null) {
			input.close();
			input = null;
		}
		
		if (output != null) {
			output.close();
			output = null;
		}
		
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	@Override
	@SneakyThrows
	protected void writeRaw(byte[] buffer, int bufferOffset, int size) {
		output.write(buffer, bufferOffset, size);						
	}

	/**
	 * The timeout applies to this read only, and is set back to zero (no limit) afterwards. The
	 * method returns the count read, which is -1 at end of stream. It returns 0 on a timeout while
	 * the connector is open, and -1 on any other failure or once the connector is closed.
	 */
	@Override
	protected int readRaw(byte[] buffer, int bufferOffset, int size, int timeout) {
		log("EthernetConnector.readImpl", "Reading with timeout" + timeout + "...");

		try {
			socket.setSoTimeout(timeout);
			return input.read(buffer, bufferOffset, size);
		} catch (InterruptedIOException e) {
			if (state != SystemConnectorState.Closed) {
				log("EthernetConnector.readImpl", "Operation timed out.");
				return 0;
			}
		} catch (Exception e) {
			if (state != SystemConnectorState.Closed) {
				log("EthernetConnector.readImpl", "Exception occured: " + e.getMessage());				
			}
		} finally {
			try { 
				socket.setSoTimeout(0); 
			} catch(Exception e) {}
		}
		
		return -1;
	}

}
