/*
 * Accepts plain TCP client sockets on a configured port and wraps each one as an HTTPdConnection.
 * init must run first: it stores the context, IP/port adapter and connection list, and opens the
 * ServerSocket that getNextConnection blocks on and shutdown closes. Every accepted socket is
 * first checked by the server context; rejected ones are closed and yield null, accepted ones get
 * a read timeout before being wrapped.
 */
package com.belrora.qahttpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class HTTPdConnectionAdapter implements HTTPdConnectionAdapterInterface {
	
	private QAHTTPdContext httpdContext;
	private QAHTTPdIpPortAdapter ipPortAdapter;
	private HTTPdConnectionList connectionList;
	private QAHTTPdProperties httpdProperties;
	private HTTPdLogAdapterInterface log;
	private ServerSocket serverSocket = null;
	
	
	
	@Override
	public int getProtocol() {
		// This code is passed into each HTTPdConnection and to protocolToString for the log text.
		return 1;
	}

	
	@Override
	public void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter,
		HTTPdConnectionList connectionList) throws IOException {
		
		this.httpdContext = httpdContext;
		this.ipPortAdapter = ipPortAdapter;
		this.connectionList = connectionList;
		this.httpdProperties = httpdContext.getProperties();
		this.log = this.httpdProperties.getLogAdapter();
		
		log.message(HTTPdLogAdapterInterface.LOG_LEVEL_INFO,
			HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server starting at port " +
			ipPortAdapter.getInternalServerPort());

		// With no bind address the socket listens on all local addresses; otherwise it listens
		// only on the given one.
		if (ipPortAdapter.getBindAddress() == null) {
			serverSocket = new ServerSocket(ipPortAdapter.getInternalServerPort(), 
				ipPortAdapter.getServerBacklog());
		} else {
			serverSocket = new ServerSocket(ipPortAdapter.getInternalServerPort(), 
				ipPortAdapter.getServerBacklog(), ipPortAdapter.getBindAddress());
		}
		log.message(HTTPdLogAdapterInterface.LOG_LEVEL_DEBUG,
			HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server listening on port " +
			ipPortAdapter.getInternalServerPort());
	}

	
	@Override
	public HTTPdConnection getNextConnection() throws IOException {
		// Hint: When the server socket is closed, the next serverSocket.accept() command will throw a
		// SocketException("Socket closed")
		final Socket clientSocket = serverSocket.accept();
		
		// Callers must treat null as no connection for this round and call again.
		if (verifySocketAccept(clientSocket) == false) {
			// Connection rejected by the server context
			clientSocket.close();
			return null;
		}
		
		// The setting is in seconds and the socket option in milliseconds, so 30 becomes 30000; a
		// read blocked longer then throws SocketTimeoutException.
		clientSocket.setSoTimeout(httpdProperties.getClientConnectionReadTimeoutSeconds() * 1000);
		
		final HTTPdConnection httpdConnection = new HTTPdConnection(connectionList,
			clientSocket, getProtocol(), ipPortAdapter.getExternalServerPort(),
			ipPortAdapter.getInternalServerPort(), System.currentTimeMillis(), httpdContext);
		
		log.message(HTTPdLogAdapterInterface.LOG_LEVEL_DEBUG,
			HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " client connected from " +
			httpdConnection.getRemoteAddress() + " : " + httpdConnection.getRemotePort());
		
		return httpdConnection;
	}

	
	@Override
	public boolean verifySocketAccept(Socket socket) {
		return httpdContext.verifySocketAccept(socket);
	}
	
	
	@Override
	public void shutdown() throws IOException {
		// Closing makes a thread blocked in accept throw SocketException, which ends the accept
		// loop of the caller.
		serverSocket.close();
	}
	
}
