/*
 * Serves one accepted socket on its own daemon thread. run registers the connection, calls
 * serveRequest until it returns false, then closes the socket and unregisters it. serveRequest
 * parses the header within the configured size limit, reads a Content-Length body and looks up the
 * authenticated session from its cookie. It then maps the rewritten path to a class and either
 * runs a weblet on a buffered HTTPdResponse or hands the connection to a WebSocket processlet.
 * After a WebSocket upgrade no further HTTP request is read, and webSocketStartTime lets
 * HTTPdConnectionList close WebSockets that stay open too long.
 */
package com.belrora.qahttpd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One client connection. Its thread serves the connection's HTTP/1.1 requests one after the other
 * (keep-alive, Content-Length bodies), or a WebSocket after an upgrade, then closes the socket.
 */
public class HTTPdConnection extends Thread {
	
	/**
	 * The fixed GUID of the WebSocket handshake, appended to the client's key before hashing.
	 */
	private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	/**
	 * Shared by all connections; incrementAndGet gives each request a distinct ID, starting at 1.
	 */
	private static final AtomicLong REQUEST_HEADER_ID_COUNTER = new AtomicLong();
	
	private final HTTPdConnectionList connectionList;
	private final Socket socket;
	private final QAHTTPdContext httpdContext;
	private final QAHTTPdProperties httpdProperties;
	private final HTTPdLogAdapterInterface log;
	/**
	 * The time in ms when the connection became a WebSocket, 0 before.
	 */
	private volatile long webSocketStartTime = 0;
	
	
	
	/**
	 * The protocol, the ports and the accept time are not needed by this server.
	 */
	public HTTPdConnection(HTTPdConnectionList connectionList, Socket socket, int protocol, int externalPort,
		int internalPort, long acceptTimeMillis, QAHTTPdContext httpdContext) {
		this.connectionList = connectionList;
		this.socket = socket;
		this.httpdContext = httpdContext;
		this.httpdProperties = httpdContext.getProperties();
		this.log = httpdContext.getLogAdapter();
		// The name is set from the socket before the thread starts, so it identifies the client in
		// thread dumps.
		setName("QAHTTPd connection " + getRemoteAddress() + " : " + getRemotePort());
		// A daemon thread, so open connections do not keep the JVM running.
		setDaemon(true);
	}
	
	
	public String getRemoteAddress() {
		return socket.getInetAddress().getHostAddress();
	}
	
	
	public int getRemotePort() {
		return socket.getPort();
	}
	
	
	long getWebSocketStartTime() {
		return webSocketStartTime;
	}
	
	
	/**
	 * Also called by HTTPdConnectionList to end an expired WebSocket, and by serveWebSocket to end
	 * its receiver thread.
	 */
	void close() {
		try {
			socket.close();
		} catch (IOException ioe) {
			// Closed anyway.
		}
	}
	
	
	@Override
	public void run() {
		// Added when the thread runs and removed in the finally block, so the list holds only
		// connections whose thread is still serving.
		connectionList.add(this);
		try {
			final InputStream in = new BufferedInputStream(socket.getInputStream());
			final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			
			while (serveRequest(in, out)) {
				// Next request on the same connection
			}
		} catch (IOException ioe) {
			// Read timeouts, resets and incomplete requests end up here and are logged only at
			// debug level.
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_DEBUG, "Connection from " + getRemoteAddress() + " : " + getRemotePort() + " ended: " + ioe);
		} catch (RuntimeException re) {
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_ERROR, "Error serving connection from " + getRemoteAddress(), re);
		} finally {
			// The socket is closed before the connection leaves the list, so housekeeping never
			// loses track of an open socket.
			close();
			connectionList.remove(this);
		}
	}
	
	
	/**
	 * Reads and answers one request. Returns false when the connection is to be closed.
	 */
	private boolean serveRequest(InputStream in, OutputStream out) throws IOException {
		// A clean end of stream between requests means the client closed a kept-alive connection;
		// that is no error.
		final int firstByte = in.read();
		if (firstByte < 0) {
			return false;
		}
		// Taken after the first byte, so the idle time of a kept-alive connection is not counted
		// in the request.
		final long firstReceivedByteTimeStamp = System.currentTimeMillis();
		final int maxRequestSize = httpdProperties.getSecurityMaxRequestSize();
		
		// Header lines up to the empty line; empty lines before the request line are skipped.
		final StringBuilder headerText = new StringBuilder();
		final StringBuilder line = new StringBuilder();
		// Counts every header byte, including CR, LF and skipped empty lines; the body is added to
		// it later.
		long requestSize = 0;
		for (int b = firstByte; ; b = in.read()) {
			if (b < 0) {
				throw new EOFException("Request header incomplete");
			}
			// Example: with a limit of 8192, the 8193rd header byte is answered with 413, and the
			// connection is closed because the rest is unread.
			if (++requestSize > maxRequestSize) {
				return sendError(out, 413, false);
			}
			if (b != '\n') {
				// Each byte becomes one char, so header text is read as ISO-8859-1.
				line.append((char) b);
				continue;
			}
			// Removing a trailing CR lets both CRLF and a bare LF end a line.
			if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
				line.setLength(line.length() - 1);
			}
			// An empty line ends the header only once the request line has been stored.
			if (line.length() == 0 && headerText.length() > 0) {
				break;
			}
			if (line.length() > 0) {
				headerText.append(line).append('\n');
			}
			line.setLength(0);
		}
		
		// headerText is never empty here, because the loop leaves only through the break above, so
		// headerLines[0] is the request line.
		final String[] headerLines = headerText.toString().split("\n");
		// Split on single spaces: "GET /a/B HTTP/1.1" gives 3 parts; a doubled space or a space in
		// the target gives another count and a 400.
		final String[] requestLine = headerLines[0].split(" ");
		if (requestLine.length != 3) {
			return sendError(out, 400, false);
		}
		final HashMap<String, String> fieldMap = new HashMap<>();
		for (int i = 1; i < headerLines.length; i++) {
			final int colonIndex = headerLines[i].indexOf(':');
			// A line without a colon, or with an empty field name, makes the request invalid.
			if (colonIndex <= 0) {
				return sendError(out, 400, false);
			}
			// Among lines with exactly the same name, the first value is kept.
			fieldMap.putIfAbsent(headerLines[i].substring(0, colonIndex).trim(),
				headerLines[i].substring(colonIndex + 1).trim());
		}
		// The query is cut off: "/a/B?x=1" gives the path "/a/B".
		final int queryIndex = requestLine[1].indexOf('?');
		final HTTPdRequestHeader requestHeader = new HTTPdRequestHeader(REQUEST_HEADER_ID_COUNTER.incrementAndGet(),
			firstReceivedByteTimeStamp, requestLine[0],
			queryIndex < 0 ? requestLine[1] : requestLine[1].substring(0, queryIndex), requestLine[2], fieldMap);
		log.message(HTTPdLogAdapterInterface.LOG_LEVEL_DEBUG, "Request from " + getRemoteAddress() + ": " + headerLines[0]);
		
		// Content
		if (requestHeader.getField("Transfer-Encoding") != null) {
			// A body without a Content-Length cannot be read here, so the request is refused and
			// the connection closed.
			return sendError(out, 501, false);
		}
		// Without a Content-Length field the body is empty.
		long contentLength = 0;
		try {
			if (requestHeader.getField("Content-Length") != null) {
				contentLength = Long.parseLong(requestHeader.getField("Content-Length"));
			}
		} catch (NumberFormatException nfe) {
			return sendError(out, 400, false);
		}
		if (contentLength < 0) {
			return sendError(out, 400, false);
		}
		// Header and body share the limit. Example: limit 8192, 500 header bytes, Content-Length
		// 8000 gives 8500, so 413 is sent before any body byte is read.
		if (requestSize + contentLength > maxRequestSize) {
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "Request from " + getRemoteAddress() + " larger than " + maxRequestSize + " bytes");
			return sendError(out, 413, false);
		}
		// 100 Continue is sent only after the size check, so a client that waits for it never
		// sends an oversized body.
		if ("100-continue".equalsIgnoreCase(requestHeader.getField("Expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		// The cast keeps the length, which is at most maxRequestSize, an int, at this point.
		final byte[] content = in.readNBytes((int) contentLength);
		// readNBytes returns fewer bytes only when the stream ends.
		if (content.length < contentLength) {
			throw new EOFException("Request content incomplete");
		}
		
		final String connectionField = requestHeader.getField("Connection");
		// Only HTTP/1.1 requests without "Connection: close" keep the connection open; HTTP/1.0
		// always closes.
		final boolean keepAlive = requestHeader.getVersion().equals("HTTP/1.1") &&
			!"close".equalsIgnoreCase(connectionField);
		
		// Authenticated session
		HTTPdAuthenticatedSession session = null;
		if (httpdProperties.isEnableAuthenticatedSessions()) {
			final String sessionId = getCookieValue(requestHeader.getField("Cookie"),
				httpdProperties.getAuthenticatedSessionCookieName());
			if (sessionId != null) {
				try {
					final String userAgent = requestHeader.getField("User-Agent");
					// parseHex throws IllegalArgumentException for an odd length or a non-hex
					// character, which the catch below treats as no session. A missing User-Agent
					// is passed as "".
					session = httpdContext.getAuthenticatedSessionMap().updateLastUsed(HexFormat.of().parseHex(sessionId),
						getRemoteAddress(), userAgent == null ? "" : userAgent, httpdContext);
				} catch (IllegalArgumentException iae) {
					// Not a session ID: the request has no session.
				} catch (HTTPdSessionSecurityException sse) {
					log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "Request from " + getRemoteAddress() + " refused: " + sse.getMessage());
					// A refused session gets 403, but the connection may still serve further
					// requests.
					return sendError(out, 403, keepAlive);
				}
			}
		}
		
		// Dispatch
		final Class<?> loadableClass = findLoadableClass(
			httpdProperties.getRequestPathRewriteMap().rewritePath(requestHeader.getPath()));
		// The path is rewritten before lookup, so the rewrite map can point any path at a loadable
		// class.
		try {
			if (loadableClass != null && HTTPdWebletInterface.class.isAssignableFrom(loadableClass)) {
				// A new instance per request, through the public no-argument constructor; if it is
				// missing or throws, the catch below answers 500.
				final HTTPdWebletInterface weblet = (HTTPdWebletInterface) loadableClass.getDeclaredConstructor().newInstance();
				// Methods are compared exactly, so "get" does not match "GET".
				if (!Arrays.asList(weblet.getAllowedHTTPRequestMethods()).contains(requestHeader.getMethod())) {
					return sendError(out, 405, keepAlive);
				}
				
				// The weblet writes into a buffer that is sent only after execute returns, so a
				// failing weblet is answered with a clean 500 instead of a partial response.
				final HTTPdResponse response = new HTTPdResponse();
				try {
					weblet.execute(new HTTPdRequest(requestHeader, content, getRemoteAddress()), response, httpdContext);
				} catch (Exception ex) {
					log.message(HTTPdLogAdapterInterface.LOG_LEVEL_ERROR, "Error in weblet " + loadableClass.getName(), ex);
					return sendError(out, 500, keepAlive);
				}
				response.write(out, httpdProperties.getServerName(), keepAlive);
				return keepAlive;
			}
			
			if (loadableClass != null && HTTPdWebSocketProcessletInterface.class.isAssignableFrom(loadableClass)) {
				final String webSocketKey = requestHeader.getField("Sec-WebSocket-Key");
				// A processlet path requested without an Upgrade: websocket field or without a key
				// gets 400.
				if (!"websocket".equalsIgnoreCase(requestHeader.getField("Upgrade")) || webSocketKey == null) {
					return sendError(out, 400, keepAlive);
				}
				final HTTPdWebSocketProcessletInterface processlet =
					(HTTPdWebSocketProcessletInterface) loadableClass.getDeclaredConstructor().newInstance();
				serveWebSocket(processlet, requestHeader.getRequestHeaderId(), webSocketKey, session, in, out);
				// After a WebSocket the connection is never reused for HTTP.
				return false;
			}
		} catch (ReflectiveOperationException roe) {
			// loadableClass is not null here, since instances are only created for a non-null
			// class.
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_ERROR, "Cannot create an instance of " + loadableClass.getName(), roe);
			return sendError(out, 500, keepAlive);
		}
		// Reached when no class matches or the class is neither a weblet nor a processlet.
		return sendError(out, 404, keepAlive);
	}
	
	
	/**
	 * Answers the handshake, then runs the processlet until its WebSocket ends.
	 */
	private void serveWebSocket(HTTPdWebSocketProcessletInterface processlet, long requestHeaderId,
		String webSocketKey, HTTPdAuthenticatedSession session, InputStream in, OutputStream out) throws IOException {
		final String accept;
		try {
			// The accept value is Base64(SHA-1(key + GUID)). Every Java platform provides SHA-1,
			// so the catch only wraps an unexpected error.
			accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
				(webSocketKey + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
		} catch (NoSuchAlgorithmException nsae) {
			throw new IllegalStateException(nsae);
		}
		out.write(("HTTP/1.1 101 Switching Protocols\r\n" +
			"Upgrade: websocket\r\n" +
			"Connection: Upgrade\r\n" +
			"Sec-WebSocket-Accept: " + accept + "\r\n" +
			"\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		
		// A WebSocket may stay idle; its connect time is limited by the housekeeping instead.
		socket.setSoTimeout(0);
		// Set after the handshake; from now on HTTPdConnectionList may close the connection once
		// it is older than its limit.
		webSocketStartTime = System.currentTimeMillis();
		
		final HTTPdWebSocketContext webSocketContext = new HTTPdWebSocketContext(this, out);
		final HTTPdWebSocketReceiverThread receiverThread = new HTTPdWebSocketReceiverThread(processlet,
			webSocketContext, in, httpdContext, this);
		final HTTPdAuthenticatedSessionMap sessionMap = httpdContext.getAuthenticatedSessionMap();
		
		// onOpen runs before the receiver starts, so no frame reaches the processlet before it is
		// opened.
		processlet.onOpen(webSocketContext, httpdContext);
		try {
			if (session != null) {
				// Only WebSockets with an authenticated session are registered in the session map.
				sessionMap.authenticatedWebSocketProcessletExecuteStart(requestHeaderId, session, receiverThread);
			}
			// The receiver reads frames on its own thread while execute runs on this one; join
			// then waits until the receiver ends.
			receiverThread.start();
			processlet.execute(webSocketContext, httpdContext);
			receiverThread.join();
		} catch (InterruptedException ie) {
			// The receiver has ended.
		} catch (HTTPdWebSocketUnsupportedDataException ude) {
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "WebSocket from " + getRemoteAddress() + " closed: " + ude.getMessage());
			// Close code 1003 means the data type is unsupported; 1008 below means a policy was
			// violated.
			webSocketContext.sendCloseFrame(1003);
		} catch (HTTPdWebSocketUnauthorizedAccessException uae) {
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "WebSocket from " + getRemoteAddress() + " closed: " + uae.getMessage());
			webSocketContext.sendCloseFrame(1008);
		} finally {
			// If execute returned while the receiver still reads, closing the socket makes its
			// read fail so that it ends.
			if (receiverThread.isAlive()) {
				// execute ended by itself: closing the socket ends the receiver.
				close();
				joinReceiver(receiverThread);
			}
			// Clears an interrupt left on this thread, so the calls below do not see it.
			Thread.interrupted();
			if (session != null) {
				// Ended only when it was started above, under the same request header ID.
				sessionMap.authenticatedWebSocketProcessletExecuteEnd(requestHeaderId);
			}
			// In a finally block, so onClose runs even when execute throws.
			processlet.onClose(webSocketContext, httpdContext);
		}
	}
	
	
	/**
	 * Loops because the receiver may interrupt this thread as it ends, which makes join throw
	 * before the receiver has finished.
	 */
	private static void joinReceiver(Thread receiverThread) {
		for ( ; ; ) {
			try {
				receiverThread.join();
				return;
			} catch (InterruptedException ie) {
				// The receiver's interrupt as it ends
			}
		}
	}
	
	
	/**
	 * The class addressed by the path, or null. "/a/b/Name" addresses the class a.b.Name when "a/b/*" is
	 * a loadable class path.
	 */
	private Class<?> findLoadableClass(String path) {
		// Class paths are tried in list order; the first class found wins.
		for (String loadableClassPath : httpdProperties.getLoadableClassPathList()) {
			if (!loadableClassPath.endsWith("/*")) {
				continue;
			}
			final String packagePath = loadableClassPath.substring(0, loadableClassPath.length() - 2);
			if (!path.startsWith("/" + packagePath + "/")) {
				continue;
			}
			
			// Only classes of the package itself, not of its subpackages
			final String className = path.substring(packagePath.length() + 2);
			// Rejecting "/" and "." keeps a path from reaching subpackages or other packages, such
			// as "/a/b/c.Name".
			if (className.isEmpty() || className.contains("/") || className.contains(".")) {
				continue;
			}
			try {
				// Class.forName also initializes the class.
				return Class.forName(packagePath.replace('/', '.') + "." + className);
			} catch (ClassNotFoundException cnfe) {
				// Try the next class path
			}
		}
		return null;
	}
	
	
	/**
	 * The body is the code and a newline. The return value is keepAlive, so callers can return it
	 * as their result; false closes the connection.
	 */
	private boolean sendError(OutputStream out, int statusCode, boolean keepAlive) throws IOException {
		final HTTPdResponse response = new HTTPdResponse();
		response.setStatusCode(statusCode);
		response.setContentType("text/plain; charset=UTF-8");
		response.print(statusCode + "\n");
		response.write(out, httpdProperties.getServerName(), keepAlive);
		return keepAlive;
	}
	
	
	/**
	 * The value of the named cookie in a Cookie field, or null.
	 */
	private static String getCookieValue(String cookieField, String cookieName) {
		if (cookieField == null) {
			return null;
		}
		// The first cookie with the name wins; e.g. "a=1; sid=ABCD" with the name "sid" gives
		// "ABCD".
		for (String cookie : cookieField.split(";")) {
			final int equalsIndex = cookie.indexOf('=');
			// equalsIndex > 0 skips parts without "=" and parts with an empty name.
			if (equalsIndex > 0 && cookie.substring(0, equalsIndex).trim().equals(cookieName)) {
				// Only the first "=" splits, so a value may itself contain "=".
				return cookie.substring(equalsIndex + 1).trim();
			}
		}
		return null;
	}
	
}
