package com.belrora.qahttpd;

import java.io.IOException;
import java.net.Socket;

/**
 * Accepts the client connections of one IP port adapter. The server creates the adapter by its
 * class name (public no-argument constructor), calls init, then calls getNextConnection in a loop.
 */
public interface HTTPdConnectionAdapterInterface {
	
	/**
	 * 1 = plain HTTP, 2 = TLS.
	 */
	int getProtocol();
	
	
	void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter,
		HTTPdConnectionList connectionList) throws IOException;
	
	
	/**
	 * Blocks until a client connects. Returns null when the socket is refused.
	 */
	HTTPdConnection getNextConnection() throws IOException;
	
	
	boolean verifySocketAccept(Socket socket);
	
	
	void shutdown() throws IOException;
	
	
	static String protocolToString(int protocol) {
		switch (protocol) {
			case 1:
				return "HTTP";
			case 2:
				return "HTTPS";
			default:
				return "Protocol " + protocol;
		}
	}
	
}
