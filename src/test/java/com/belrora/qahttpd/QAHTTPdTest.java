/*
 * Integration tests that start one QAHTTPd on a free loopback port for the whole class and talk to
 * it over raw sockets and the JDK WebSocket client. The server loads the test weblet and
 * processlet classes, maps /rewritten onto EchoWeblet and refuses requests above 4096 bytes. Each
 * test checks a status line, a body or a close code.
 */
package com.belrora.qahttpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QAHTTPdTest {
	
	private static final String WEBLET = "/com/belrora/qahttpd/testlets/EchoWeblet";
	private static int port;
	
	
	@BeforeAll
	static void startServer() throws Exception {
		// The port is found by opening and closing a throwaway server socket, then handed to the
		// server.
		try (ServerSocket freePort = new ServerSocket(0)) {
			port = freePort.getLocalPort();
		}
		final QAHTTPdProperties properties = new QAHTTPdProperties();
		// With no socket factory the adapter is reached over plain HTTP, as the raw socket
		// exchanges below do.
		properties.addIpPortAdapter(HTTPdConnectionAdapter.class.getName(), null, InetAddress.getLoopbackAddress(), port, port);
		properties.addLoadableClassPath("com/belrora/qahttpd/testlets/*");
		properties.getRequestPathRewriteMap().addRewritePath("/rewritten", WEBLET);
		properties.setSecurityMaxRequestSize(4096);
		new QAHTTPd(properties).start();
	}
	
	
	/**
	 * Sends the request and reads one response: header and Content-Length body.
	 */
	private static String exchange(Socket socket, String request) throws IOException {
		socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
		final InputStream in = socket.getInputStream();
		final StringBuilder header = new StringBuilder();
		// Reads one byte at a time and stops right after the blank line, so the body and any later
		// response stay in the stream for the following reads.
		while (!header.toString().endsWith("\r\n\r\n")) {
			final int b = in.read();
			if (b < 0) {
				throw new EOFException();
			}
			header.append((char) b);
		}
		// 16 is the length of Content-Length: with its space; the response must carry that field
		// spelled exactly so.
		final int lengthIndex = header.indexOf("Content-Length: ") + 16;
		final int length = Integer.parseInt(header.substring(lengthIndex, header.indexOf("\r\n", lengthIndex)));
		return header + new String(in.readNBytes(length), StandardCharsets.UTF_8);
	}
	
	
	private static String exchange(String request) throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return exchange(socket, request);
		}
	}
	
	
	private static String post(String path, String body) {
		// body.length() counts characters, which equals the byte count only for ISO-8859-1 text
		// such as the ASCII bodies used here.
		return "POST " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}
	
	
	@Test
	void webletAnswersTwoRequestsOnOneConnection() throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// Both exchanges share the socket, so the second passes only if the server keeps the
			// connection open after the first response.
			final String first = exchange(socket, post(WEBLET, "one"));
			assertTrue(first.startsWith("HTTP/1.1 201 "), first);
			assertTrue(first.contains("\r\nContent-Type: text/plain\r\n"), first);
			assertTrue(first.endsWith("\r\n\r\necho one"), first);
			assertTrue(exchange(socket, post(WEBLET, "two")).endsWith("\r\n\r\necho two"));
		}
	}
	
	
	@Test
	void methodNotAllowed() throws IOException {
		// EchoWeblet allows only POST, so GET is expected to give 405.
		assertTrue(exchange("GET " + WEBLET + " HTTP/1.1\r\nHost: localhost\r\n\r\n").startsWith("HTTP/1.1 405 "));
	}
	
	
	@Test
	void unknownPathNotFound() throws IOException {
		assertTrue(exchange(post("/com/belrora/qahttpd/testlets/NoSuchWeblet", "x")).startsWith("HTTP/1.1 404 "));
	}
	
	
	@Test
	void rewrittenPathReachesWeblet() throws IOException {
		assertTrue(exchange(post("/rewritten", "r")).endsWith("\r\n\r\necho r"));
	}
	
	
	@Test
	void requestTooLarge() throws IOException {
		// The header alone announces the size, so the server answers before any content is sent.
		assertTrue(exchange("POST " + WEBLET + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: 5000\r\n\r\n")
			.startsWith("HTTP/1.1 413 "));
	}
	
	
	@Test
	void webSocketEchoesAndClosesWith1003OnRejectedFrame() throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		final CompletableFuture<Integer> closeStatus = new CompletableFuture<>();
		final WebSocket.Listener listener = new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				received.add(data.toString());
				// The JDK WebSocket delivers further messages only after request is called, so
				// without it the echo would never arrive.
				webSocket.request(1);
				return null;
			}
			
			@Override
			public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
				closeStatus.complete(statusCode);
				return null;
			}
		};
		final WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
			URI.create("ws://127.0.0.1:" + port + "/com/belrora/qahttpd/testlets/EchoProcesslet"), listener)
			.get(5, TimeUnit.SECONDS);
		
		// open comes from EchoProcesslet.onOpen before any frame is sent.
		assertEquals("open", received.poll(5, TimeUnit.SECONDS));
		webSocket.sendText("hello", true);
		assertEquals("echo hello", received.poll(5, TimeUnit.SECONDS));
		webSocket.sendText("bad", true);
		// 1003 is the WebSocket close code for unsupported data, expected after EchoProcesslet
		// throws on bad.
		assertEquals(1003, closeStatus.get(5, TimeUnit.SECONDS));
	}
	
}
