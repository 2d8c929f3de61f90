/*
 * Reads request headers in a loop, asks the optional authentication hook, and forwards each
 * request. A CONNECT switches the connection into tunnel mode, after which later requests use
 * tunnelProtocol, tunnelHost and tunnelPort instead of parsing an absolute URL. Each forwarded
 * request opens and closes its own upstream socket and copies the request body and then the
 * response, passing the bytes to the recorded element when this host is recorded. A 101 WebSocket
 * upgrade hands the connection to two relay directions and ends the loop. socket, bin and bout are
 * replaced when TLS starts, so later code must read the fields rather than earlier copies.
 */
package com.galnemex.proxyrecorder.product;

import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.proxyrecorder.lib.CryptoLib;
import com.galnemex.proxyrecorder.main.ProxyAuthenticationPamInterface;
import com.galnemex.proxyrecorder.main.ProxyRecorderClientCertificate;
import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.galnemex.proxyrecorder.recording.RecordedHttpContent;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.proxyrecorder.recording.RecordedWebSocketClientContext;
import com.galnemex.proxyrecorder.recording.RecordedWebSocketFrame;
import com.galnemex.tools.lib.ParseURL;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * One proxy client: serves its requests until either side closes. Plain requests come in absolute
 * form; CONNECT opens a tunnel in which the proxy ends TLS itself (or, when the client does not
 * start TLS, reads plain HTTP). Each request goes upstream on a new connection.
 */
public class ClientConnection extends Thread
{
	private static final int CONNECT_TIMEOUT_MILLIS = 30000;
	/**
	 * Size limit passed to Frame.read for one WebSocket frame: 64 MiB.
	 */
	private static final long MAX_WEBSOCKET_PAYLOAD_LENGTH = 64 * 1024 * 1024;

	private final ProxyRecorderContext proxyRecorderContext;
	/**
	 * Not final: openTunnel replaces it with the SSLSocket layered on the original, so the close
	 * in run closes the TLS layer together with the socket beneath it.
	 */
	private Socket socket;
	private ClientInputStream bin;
	private BufferedOutputStream bout;
	private String tunnelProtocol = null;		// null = not in a CONNECT tunnel
	private String tunnelHost;
	private int tunnelPort;

	public ClientConnection(ProxyRecorderContext proxyRecorderContext, Socket socket)
	{
		this.proxyRecorderContext = proxyRecorderContext;
		this.socket = socket;
	}

	public BufferedOutputStream getBout()
	{
		return(bout);
	}

	@Override
	public void run()
	{
		try
		{
			bin = new ClientInputStream(socket.getInputStream());
			bout = new BufferedOutputStream(socket.getOutputStream());
			boolean keepAlive = true;
			while (keepAlive)
			{
				HTTPRequestHeader requestHeader = HTTPRequestHeader.read(bin);
				if (requestHeader == null)
				{
					break;
				}
				// Inside a tunnel the hook and the CONNECT handling are skipped, so a second
				// CONNECT is forwarded upstream as an ordinary request.
				if (tunnelProtocol == null)
				{
					ProxyAuthenticationPamInterface pam = proxyRecorderContext.getProxyAuthenticationPamInterface();
					if (pam != null && pam.onProxyHttpRequest(proxyRecorderContext, this, requestHeader))
					{
						// The hook has already answered, so the loop just ends and finally closes
						// the socket.
						break;
					}
					if (requestHeader.getMethod().equalsIgnoreCase("CONNECT"))
					{
						openTunnel(requestHeader.getUrl());
						// The CONNECT itself is not forwarded; the next header is read from the
						// tunnel, over TLS if the client started it.
						continue;
					}
				}
				keepAlive = forwardRequest(requestHeader);
			}
		}
		catch (Exception e)
		{
			proxyRecorderContext.getLog().message(LogAdapterInterface.LOG_LEVEL_DEBUG, "Proxy client connection ended: " + e);
		}
		finally
		{
			closeQuietly(socket);
		}
	}

	/**
	 * Answers the CONNECT, then ends TLS with a certificate for the host if the client starts TLS
	 * (first byte 0x16, a TLS handshake record); else the tunnel carries plain HTTP.
	 */
	private void openTunnel(String authority) throws Exception
	{
		// lastIndexOf splits an IPv6 literal at the port colon: "[::1]:443" gives port 443 and,
		// after the brackets are stripped, host "::1".
		int colonIndex = authority.lastIndexOf(':');
		tunnelHost = authority.substring(0, colonIndex).replace("[", "").replace("]", "");
		tunnelPort = Integer.parseInt(authority.substring(colonIndex + 1));
		bout.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		bout.flush();

		// Peeks at one byte: mark and reset leave it in the buffer, so either the TLS layer or the
		// plain header parser still reads it.
		bin.mark(1);
		int firstByte = bin.read();
		bin.reset();
		if (firstByte == -1)
		{
			throw new EOFException("Tunnel closed by client");
		}
		if (firstByte == 0x16)
		{
			SSLContext sslContext = proxyRecorderContext.getServerSSLContext(tunnelHost);
			// This factory method makes a server-mode socket whose first input is the bytes
			// already buffered, at least the peeked one. takeBuffered empties the old buffer so
			// those bytes are not read twice. The final true means closing the SSLSocket also
			// closes the underlying socket.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, new ByteArrayInputStream(bin.takeBuffered()), true);
			sslSocket.startHandshake();
			socket = sslSocket;
			bin = new ClientInputStream(sslSocket.getInputStream());
			bout = new BufferedOutputStream(sslSocket.getOutputStream());
			tunnelProtocol = "https";
		}
		else
		{
			tunnelProtocol = "http";
		}
	}

	/**
	 * Forwards one request and its response; returns whether the client connection stays open.
	 */
	private boolean forwardRequest(HTTPRequestHeader requestHeader) throws Exception
	{
		// In a tunnel these values come from the CONNECT; otherwise they are taken from the
		// absolute URL below.
		String protocol = tunnelProtocol;
		String host = tunnelHost;
		int port = tunnelPort;
		if (tunnelProtocol == null)
		{
			ParseURL parseURL = new ParseURL(requestHeader.getUrl());
			// Only plain http URLs are proxied this way; https traffic must come through a CONNECT
			// tunnel.
			if (parseURL.getProtocol().equals("http") == false)
			{
				throw new IOException("Unsupported proxy request URL: " + requestHeader.getUrl());
			}
			protocol = parseURL.getProtocol();
			host = parseURL.getHost().replace("[", "").replace("]", "");
			port = parseURL.getPort();
			// Rewrites the request target from the absolute URL to the raw path that ParseURL
			// parsed from it, before the header is sent or recorded.
			requestHeader.setUrl(parseURL.getRawPath());
		}
		// These proxy-only headers are removed before the header is recorded and before it is sent
		// upstream.
		requestHeader.removeHeaderField("Proxy-Authorization");
		requestHeader.removeHeaderField("Proxy-Connection");

		Socket upstream = connectUpstream(protocol, host, port);
		try
		{
			InputStream uin = new BufferedInputStream(upstream.getInputStream());
			OutputStream uout = new BufferedOutputStream(upstream.getOutputStream());

			// Created before the request goes out so that body bytes are captured as they are
			// copied; it is null when recording is off or the host filter rejects the host.
			RecordedUrlElement element = proxyRecorderContext.startRecordingUrlElement(protocol, host, port, requestHeader);
			uout.write(requestHeader.toBytes());
			// untilClose is false: a request body with neither chunking nor Content-Length counts
			// as empty, because reading to the end would wait for the client to close.
			copyBody(bin, uout, requestHeader, false, (element == null) ? null : element.getHttpRequestContent());
			uout.flush();
			if (element != null)
			{
				element.getHttpRequestContent().setTransmitCompleted();
				proxyRecorderContext.fireRecordingStartedElement(element);
			}

			HTTPResponseHeader responseHeader = HTTPResponseHeader.read(uin);
			// Interim 1xx responses such as 100 Continue are passed straight to the client and not
			// recorded. 101 is excluded because it is the final response that switches protocol.
			while (responseHeader != null && responseHeader.getStatusCode() / 100 == 1 && responseHeader.getStatusCode() != 101)
			{
				bout.write(responseHeader.toBytes());
				bout.flush();
				responseHeader = HTTPResponseHeader.read(uin);
			}
			if (responseHeader == null)
			{
				throw new EOFException("No response from " + host + ":" + port);
			}
			RecordedHttpContent responseContent = null;
			if (element != null)
			{
				element.setHttpResponseHeader(responseHeader);
				responseContent = element.getHttpResponseContent();
			}
			bout.write(responseHeader.toBytes());

			int statusCode = responseHeader.getStatusCode();
			boolean keepAlive = true;
			// HEAD, 101, 204 and 304 responses carry no body, so nothing is read after the header
			// and keepAlive stays true.
			if ((requestHeader.getMethod().equalsIgnoreCase("HEAD") || statusCode == 101 || statusCode == 204 || statusCode == 304) == false)
			{
				// Turns false when the body was read until upstream closed, since the client can
				// then only find the body's end by its own connection closing.
				keepAlive = copyBody(uin, bout, responseHeader, true, responseContent);
			}
			bout.flush();
			if (element != null)
			{
				responseContent.setTransmitCompleted();
				proxyRecorderContext.fireRecordingCompletedElement(element);
			}

			// After a 101 response the client connection is not reused: frames are relayed until
			// one side ends, or, for an upgrade other than WebSocket, the connection simply ends.
			if (statusCode == 101)
			{
				if (responseHeader.headerFieldContainsToken("Upgrade", "websocket"))
				{
					relayWebSocket(element, uin, uout, upstream);
				}
				return(false);
			}
			// Example: a response with Content-Length and no "Connection: close" on either side
			// keeps the loop running; "close" in either header ends it.
			return(keepAlive && requestHeader.headerFieldContainsToken("Connection", "close") == false && responseHeader.headerFieldContainsToken("Connection", "close") == false);
		}
		finally
		{
			// Upstream is closed after every exchange, so keep-alive applies only to the client
			// side.
			closeQuietly(upstream);
		}
	}

	private Socket connectUpstream(String protocol, String host, int port) throws Exception
	{
		Socket upstream = new Socket();
		// Connecting is bounded by CONNECT_TIMEOUT_MILLIS; no read timeout is set.
		upstream.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
		if (protocol.equals("http"))
		{
			return(upstream);
		}
		// The first active matching entry supplies its key store and password for TLS client
		// authentication. With no match, a null key store and password are passed.
		ProxyRecorderClientCertificate clientCertificate = proxyRecorderContext.getProxyRecorderClientCertificateList().findClientCertificate(host, port);
		SSLContext sslContext;
		if (clientCertificate == null)
		{
			sslContext = CryptoLib.createSSLContext(null, null, CryptoLib.getTrustAllTrustManagers());
		}
		else
		{
			sslContext = CryptoLib.createSSLContext(clientCertificate.getLoadPKCS12Certificate().getKeyStore(), clientCertificate.getLoadPKCS12Certificate().getPassword(), CryptoLib.getTrustAllTrustManagers());
		}
		// Layers TLS in client mode over the connected socket, passing host and port to the
		// handshake; true closes the plain socket along with it.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(upstream, host, port, true);
		sslSocket.startHandshake();
		return(sslSocket);
	}

	/**
	 * Copies a body that is chunked or has a Content-Length; else, with untilClose, the bytes until
	 * the stream ends (then returns false), or none.
	 */
	private static boolean copyBody(InputStream in, OutputStream out, HTTPHeader header, boolean untilClose, RecordedHttpContent content) throws IOException
	{
		if (header.isChunked())
		{
			copyChunked(in, out, content);
		}
		else if (header.getContentLength() >= 0)
		{
			copyFixed(in, out, header.getContentLength(), content);
		}
		else if (untilClose)
		{
			byte[] buffer = new byte[16384];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				transmit(out, content, buffer, n);
			}
			return(false);
		}
		return(true);
	}

	private static void copyFixed(InputStream in, OutputStream out, long length, RecordedHttpContent content) throws IOException
	{
		byte[] buffer = new byte[16384];
		while (length > 0)
		{
			// Reads at most the bytes still owed, so bytes of the next message are never consumed.
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
			if (n == -1)
			{
				throw new EOFException("Body incomplete");
			}
			transmit(out, content, buffer, n);
			length -= n;
		}
	}

	private static void copyChunked(InputStream in, OutputStream out, RecordedHttpContent content) throws IOException
	{
		while (true)
		{
			String line = HTTPHeader.readLine(in);
			if (line == null)
			{
				throw new EOFException("Chunked body incomplete");
			}
			transmitLine(out, content, line);
			// Sizes are hex, and extensions after ';' are dropped: "1a;x=y" gives 26. The line was
			// already forwarded as read, so the client receives the same chunk framing.
			long chunkSize = Long.parseLong(line.split(";")[0].trim(), 16);
			if (chunkSize == 0)
			{
				break;
			}
			copyFixed(in, out, chunkSize, content);
			// The CRLF that ends each chunk's data.
			transmitLine(out, content, HTTPHeader.readLine(in));
		}
		String trailerLine;
		// Copies trailer fields up to and including the blank line that ends the body.
		do
		{
			trailerLine = HTTPHeader.readLine(in);
			if (trailerLine == null)
			{
				throw new EOFException("Chunked body incomplete");
			}
			transmitLine(out, content, trailerLine);
		} while (trailerLine.length() > 0);
	}

	private static void transmitLine(OutputStream out, RecordedHttpContent content, String line) throws IOException
	{
		// ISO-8859-1 encodes each char as one byte, so the line is written back one byte per
		// character.
		byte[] data = (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		transmit(out, content, data, data.length);
	}

	private static void transmit(OutputStream out, RecordedHttpContent content, byte[] data, int length) throws IOException
	{
		out.write(data, 0, length);
		if (content != null)
		{
			content.addTransmittedBytes(data, 0, length);
		}
	}

	/**
	 * Relays frames both ways until one side ends, recording them for a recorded element.
	 */
	private void relayWebSocket(RecordedUrlElement element, InputStream uin, OutputStream uout, Socket upstream) throws Exception
	{
		if (element != null)
		{
			element.setRecordedWebSocketClientContext(new RecordedWebSocketClientContext(System.currentTimeMillis()));
		}
		// The server-to-client direction runs on a helper thread while this thread carries
		// client-to-server. Whichever direction ends first closes both sockets, which ends the
		// other direction's blocked read, and join then waits for the helper.
		Thread serverToClient = new Thread(() ->
		{
			try
			{
				relayFrames(uin, bout, false, element);
			}
			catch (IOException e)
			{
				proxyRecorderContext.getLog().message(LogAdapterInterface.LOG_LEVEL_DEBUG, "WebSocket server side ended: " + e);
			}
			finally
			{
				closeQuietly(upstream);
				closeQuietly(socket);
			}
		});
		serverToClient.setDaemon(true);
		serverToClient.start();
		try
		{
			relayFrames(bin, uout, true, element);
		}
		finally
		{
			closeQuietly(upstream);
			closeQuietly(socket);
			serverToClient.join();
		}
	}

	/**
	 * send = client to server: those frames are masked again, as a client must.
	 */
	private static void relayFrames(InputStream in, OutputStream out, boolean send, RecordedUrlElement element) throws IOException
	{
		Frame frame;
		while ((frame = Frame.read(in, MAX_WEBSOCKET_PAYLOAD_LENGTH)) != null)
		{
			if (element != null)
			{
				element.addRecordedWebSocketFrame(new RecordedWebSocketFrame(System.currentTimeMillis(), send, frame));
			}
			frame.write(out, send);
		}
	}

	private static void closeQuietly(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// nothing left to do with a socket that fails to close
		}
	}

	/**
	 * Lets the bytes already buffered be handed over when the connection switches to TLS.
	 */
	private static class ClientInputStream extends BufferedInputStream
	{
		ClientInputStream(InputStream in)
		{
			super(in);
		}

		synchronized byte[] takeBuffered()
		{
			// buf, pos and count are BufferedInputStream's protected fields; pos to count holds
			// bytes read from the socket but not yet consumed. Setting pos to count leaves this
			// stream's buffer empty.
			byte[] buffered = Arrays.copyOfRange(buf, pos, count);
			pos = count;
			return(buffered);
		}
	}
}
