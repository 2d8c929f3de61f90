/*
 * Collects a weblet's answer in memory, so its length is known before anything is sent. write then
 * sends the status line, the Server, Content-Type and Content-Length fields, an optional
 * "Connection: close", the empty line and the body, and flushes.
 */
package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A response as a weblet builds it: status code, content type and the printed body.
 */
public class HTTPdResponse {
	
	/**
	 * A response that sets nothing is a 200 with UTF-8 HTML.
	 */
	private int statusCode = 200;
	private String contentType = "text/html; charset=UTF-8";
	/**
	 * Buffered, so Content-Length can be written before the body.
	 */
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	
	
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	
	/**
	 * Appends the text, UTF-8 encoded, to the body.
	 */
	public void print(String text) {
		// Content-Length counts these bytes, not characters: "é" adds 2.
		content.writeBytes(text.getBytes(StandardCharsets.UTF_8));
	}
	
	
	/**
	 * Writes the whole response and flushes.
	 */
	void write(OutputStream out, String serverName, boolean keepAlive) throws IOException {
		// "Connection: close" is added only when the connection will not be reused, which tells
		// the client not to send another request.
		final String header = "HTTP/1.1 " + statusCode + " " + reasonPhrase(statusCode) + "\r\n" +
			"Server: " + serverName + "\r\n" +
			"Content-Type: " + contentType + "\r\n" +
			"Content-Length: " + content.size() + "\r\n" +
			(keepAlive ? "" : "Connection: close\r\n") +
			"\r\n";
		// Header text is sent as ISO-8859-1, one byte per char.
		out.write(header.getBytes(StandardCharsets.ISO_8859_1));
		content.writeTo(out);
		out.flush();
	}
	
	
	private static String reasonPhrase(int statusCode) {
		switch (statusCode) {
			case 200:
				return "OK";
			case 400:
				return "Bad Request";
			case 403:
				return "Forbidden";
			case 404:
				return "Not Found";
			case 405:
				return "Method Not Allowed";
			case 413:
				return "Payload Too Large";
			case 500:
				return "Internal Server Error";
			case 501:
				return "Not Implemented";
			default:
				// Codes without a listed phrase still get a status line, e.g. "302 Status 302".
				return "Status " + statusCode;
		}
	}
	
}
