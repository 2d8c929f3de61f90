package com.belrora.qahttpd;

import com.belrora.qahttpd.websocket.Frame;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The open WebSocket of one processlet. Frames are sent one at a time, so any thread may send.
 */
public class HTTPdWebSocketContext {
	
	private final HTTPdConnection connection;
	private final OutputStream out;
	
	
	
	HTTPdWebSocketContext(HTTPdConnection connection, OutputStream out) {
		this.connection = connection;
		this.out = out;
	}
	
	
	HTTPdConnection getConnection() {
		return connection;
	}
	
	
	public void sendTextFrame(String text) throws IOException {
		sendFrame(new Frame(true, Frame.OPCODE_TEXT, text.getBytes(StandardCharsets.UTF_8)));
	}
	
	
	synchronized void sendFrame(Frame frame) throws IOException {
		frame.write(out, false);
	}
	
	
	/**
	 * Sends a close frame with the status code, e.g. 1003 for unsupported data. A failure is ignored,
	 * because the connection is closed next anyway.
	 */
	void sendCloseFrame(int statusCode) {
		try {
			sendFrame(new Frame(true, Frame.OPCODE_CLOSE, new byte[] {(byte) (statusCode >> 8), (byte) statusCode}));
		} catch (IOException ioe) {
			// The peer is gone.
		}
	}
	
}
