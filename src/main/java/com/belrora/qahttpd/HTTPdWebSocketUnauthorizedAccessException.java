package com.belrora.qahttpd;

/**
 * Thrown by a processlet for an unauthorized access; the server closes the WebSocket with 1008.
 */
public class HTTPdWebSocketUnauthorizedAccessException extends Exception {
	
	public HTTPdWebSocketUnauthorizedAccessException(String message) {
		super(message);
	}
	
}
