package com.belrora.qahttpd;

/**
 * Thrown when a request exceeds a security limit of its authenticated session.
 */
public class HTTPdSessionSecurityException extends Exception {
	
	public HTTPdSessionSecurityException(String message) {
		super(message);
	}
	
}
