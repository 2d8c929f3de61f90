package com.belrora.qahttpd;

/**
 * Thrown by a processlet for data it does not accept; the server closes the WebSocket with 1003.
 */
public class HTTPdWebSocketUnsupportedDataException extends Exception {
	
	public HTTPdWebSocketUnsupportedDataException(String message) {
		super(message);
	}
	
}
