package com.belrora.qahttpd;

import java.util.ArrayList;

/**
 * The open client connections of a server.
 */
public class HTTPdConnectionList {
	
	private final ArrayList<HTTPdConnection> connectionList = new ArrayList<>();
	
	
	
	synchronized void add(HTTPdConnection connection) {
		connectionList.add(connection);
	}
	
	
	synchronized void remove(HTTPdConnection connection) {
		connectionList.remove(connection);
	}
	
	
	/**
	 * Closes each WebSocket connection open for longer than the limit.
	 */
	synchronized void closeExpiredWebSocketConnections(int maxWebSocketConnectTimeSeconds) {
		final long timeLimit = System.currentTimeMillis() - (maxWebSocketConnectTimeSeconds * 1000L);
		
		for (HTTPdConnection connection : connectionList) {
			final long webSocketStartTime = connection.getWebSocketStartTime();
			if (webSocketStartTime > 0 && webSocketStartTime < timeLimit) {
				connection.close();
			}
		}
	}
	
}
