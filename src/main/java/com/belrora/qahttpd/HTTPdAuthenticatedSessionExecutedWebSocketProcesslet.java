/*
 * Holds, unchanged after construction, the request header ID, the authenticated session and the
 * receiver thread of one WebSocket processlet that runs within that session.
 */
package com.belrora.qahttpd;

/**
 * A WebSocket processlet running within an authenticated session.
 */
public class HTTPdAuthenticatedSessionExecutedWebSocketProcesslet {
	
	/**
	 * HTTPdConnection starts and ends the processlet's entry in the session map under this ID.
	 */
	private final long requestHeaderId;
	private final HTTPdAuthenticatedSession authenticatedSession;
	/**
	 * The thread that reads the processlet's incoming frames.
	 */
	private final HTTPdWebSocketReceiverThread webSocketReceiverThread;
	
	
	
	HTTPdAuthenticatedSessionExecutedWebSocketProcesslet(long requestHeaderId,
		HTTPdAuthenticatedSession authenticatedSession, HTTPdWebSocketReceiverThread webSocketReceiverThread) {
		this.requestHeaderId = requestHeaderId;
		this.authenticatedSession = authenticatedSession;
		this.webSocketReceiverThread = webSocketReceiverThread;
	}
	
	
	long getRequestHeaderId() {
		return requestHeaderId;
	}
	
	
	HTTPdAuthenticatedSession getAuthenticatedSession() {
		return authenticatedSession;
	}
	
	
	HTTPdWebSocketReceiverThread getWebSocketReceiverThread() {
		return webSocketReceiverThread;
	}
	
}
