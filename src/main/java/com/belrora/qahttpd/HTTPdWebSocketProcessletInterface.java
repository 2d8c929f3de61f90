package com.belrora.qahttpd;

import com.belrora.qahttpd.websocket.Frame;

import java.io.IOException;

/**
 * A processlet serves one WebSocket connection at the path of its class. A new instance serves each
 * connection. onOpen is called first; then processReceivedFrame is called on the receiver thread for
 * each text, binary or continuation frame, while execute runs on the connection's thread until it
 * returns or that thread is interrupted when the receiver ends; onClose is called last.
 */
public interface HTTPdWebSocketProcessletInterface {
	
	void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException;
	
	
	void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext,
		QAHTTPdContext httpdContext) throws IOException, InterruptedException,
		HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException;
	
	
	void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException,
		InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException;
	
	
	void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException;
	
}
