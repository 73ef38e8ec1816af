/*
 * Checks what a TelnetClient's output stream puts on the wire. It connects to a local server
 * socket, writes through the client, disconnects and reads every byte the server received, then
 * compares the result with the expected encoding in plain NVT mode and binary mode and checks the
 * message for an invalid option code.
 */
package org.apache.commons.net.telnet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.*;

public class TelnetOutputStreamTest {

	/** What a server reads when the client writes data through getOutputStream(). */
	private static byte[] sent(TelnetClient client, byte[] data) throws Exception {
		// Port 0 lets the system choose a free port, with a backlog of one for the single client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			client.connect(InetAddress.getLoopbackAddress(), server.getLocalPort());
			try (Socket socket = server.accept()) {
				OutputStream out = client.getOutputStream();
				out.write(data);
				out.flush();
				// Disconnecting before reading ends the stream, so the loop stops at -1 after the
				// buffered bytes.
				client.disconnect();
				ByteArrayOutputStream read = new ByteArrayOutputStream();
				InputStream in = socket.getInputStream();
				for (int b; (b = in.read()) != -1;) read.write(b);
				return read.toByteArray();
			}
		}
	}

	@Test
	public void nvtModeSendsCrAsCrLfAndDoublesIac() throws Exception {
		// In NVT mode a lone CR becomes CR LF, CR LF and a bare LF pass unchanged, and byte 255 is
		// doubled.
		byte[] data = {'a', '\r', 'b', '\r', '\n', 'c', '\n', (byte) 255, 'd'};
		byte[] expected = {'a', '\r', '\n', 'b', '\r', '\n', 'c', '\n', (byte) 255, (byte) 255, 'd'};
		assertArrayEquals(expected, sent(new TelnetClient(), data));
	}

	@Test
	public void binaryModeSendsCrAsItIsAndDoublesIac() throws Exception {
		TelnetClient client = new TelnetClient();
		// The handler offers BINARY locally at connect, which is why WILL BINARY leads the bytes.
		// Afterwards the CR goes out as is, while 255 is still doubled.
		client.addOptionHandler(new SimpleOptionHandler(TelnetOption.BINARY, true, false, true, false));
		byte[] data = {'a', '\r', 'b', (byte) 255};
		byte[] expected = {(byte) TelnetCommand.IAC, (byte) TelnetCommand.WILL, (byte) TelnetOption.BINARY,
				'a', '\r', 'b', (byte) 255, (byte) 255};
		assertArrayEquals(expected, sent(client, data));
	}

	@Test
	public void invalidOptionCodeIsInMessage() throws Exception {
		try {
			// Option codes are single bytes, so 300 is out of range, and the message must end with
			// the code.
			new TelnetClient().addOptionHandler(new SimpleOptionHandler(300, true, false, true, false));
			fail();
		} catch (InvalidTelnetOptionException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith(": 300"));
		}
	}
}
