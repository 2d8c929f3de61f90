/*
 * Test WebSocket processlet. It sends open when the socket opens and answers each text frame with
 * echo plus its text. It rejects the text bad by throwing HTTPdWebSocketUnsupportedDataException,
 * which QAHTTPdTest expects to close the socket with status 1003.
 */
package com.belrora.qahttpd.testlets;

import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketProcessletInterface;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Like the control API processlet: replies are queued by the receiver and sent by execute().
 */
public class EchoProcesslet implements HTTPdWebSocketProcessletInterface {
	
	private final LinkedBlockingQueue<String> replyQueue = new LinkedBlockingQueue<>();
	
	
	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		webSocketContext.sendTextFrame("open");
	}
	
	
	@Override
	public void processReceivedFrame(Frame frame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
		throws InterruptedException, HTTPdWebSocketUnsupportedDataException {
		// Payloads are decoded as UTF-8 whatever the frame's opcode.
		final String text = new String(frame.getPayload(), StandardCharsets.UTF_8);
		if (text.equals("bad")) {
			throw new HTTPdWebSocketUnsupportedDataException("bad");
		}
		replyQueue.put("echo " + text);
	}
	
	
	@Override
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
		throws IOException, InterruptedException {
		for ( ; ; ) {
			// take blocks until a reply is queued; the loop ends only when take is interrupted or
			// sending fails.
			webSocketContext.sendTextFrame(replyQueue.take());
		}
	}
	
	
	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) {
		// Clearing drops replies that were queued but not yet sent.
		replyQueue.clear();
	}
	
}
