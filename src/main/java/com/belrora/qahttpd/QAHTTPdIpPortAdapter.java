package com.belrora.qahttpd;

import java.net.InetAddress;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * One listening port of the server and the connection adapter class that serves it.
 */
public class QAHTTPdIpPortAdapter {
	
	private static final int SERVER_BACKLOG = 50;
	
	private final String adapterClassName;
	private final SSLServerSocketFactory sslServerSocketFactory;
	private final InetAddress bindAddress;
	private final int externalServerPort;
	private final int internalServerPort;
	
	
	
	QAHTTPdIpPortAdapter(String adapterClassName, SSLServerSocketFactory sslServerSocketFactory,
		InetAddress bindAddress, int externalServerPort, int internalServerPort) {
		this.adapterClassName = adapterClassName;
		this.sslServerSocketFactory = sslServerSocketFactory;
		this.bindAddress = bindAddress;
		this.externalServerPort = externalServerPort;
		this.internalServerPort = internalServerPort;
	}
	
	
	String getAdapterClassName() {
		return adapterClassName;
	}
	
	
	/**
	 * Null for plain HTTP adapters.
	 */
	public SSLServerSocketFactory getSslServerSocketFactory() {
		return sslServerSocketFactory;
	}
	
	
	/**
	 * Null means all local addresses.
	 */
	public InetAddress getBindAddress() {
		return bindAddress;
	}
	
	
	/**
	 * The port that clients see.
	 */
	public int getExternalServerPort() {
		return externalServerPort;
	}
	
	
	/**
	 * The port the server socket listens on.
	 */
	public int getInternalServerPort() {
		return internalServerPort;
	}
	
	
	public int getServerBacklog() {
		return SERVER_BACKLOG;
	}
	
}
