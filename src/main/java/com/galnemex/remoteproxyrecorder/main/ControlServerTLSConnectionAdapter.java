/*
 * Listens for TLS connections for the control server's HTTP daemon and turns each accepted socket
 * into an HTTPdConnection. init must run first. It stores the context, port adapter and connection
 * list, opens the SSL server socket from the factory held by the port adapter, and limits it to
 * the protocols in ENABLED_SSL_PROTOCOLS. getNextConnection then blocks on accept, checks the
 * socket through the context, sets the read timeout and builds the connection. shutdown closes the
 * listening socket.
 */
package com.galnemex.remoteproxyrecorder.main;

import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdConnectionAdapterInterface;
import com.belrora.qahttpd.HTTPdConnectionList;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.QAHTTPdIpPortAdapter;
import com.belrora.qahttpd.QAHTTPdProperties;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * A TLS listener for the control server
 *
 */

public class ControlServerTLSConnectionAdapter implements HTTPdConnectionAdapterInterface
{
	private QAHTTPdContext httpdContext;
	private QAHTTPdIpPortAdapter ipPortAdapter;
	private HTTPdConnectionList connectionList;
	private QAHTTPdProperties httpdProperties;
	private HTTPdLogAdapterInterface log;
	/**
	 * Stays null until init runs, so getNextConnection and shutdown both need a completed init.
	 */
	private SSLServerSocket sslServerSocket = null;
	
	/**
	 * Applied with setEnabledProtocols right after the socket is created, so a client that offers
	 * only other protocol versions fails the handshake.
	 */
	private static final String[] ENABLED_SSL_PROTOCOLS = {"TLSv1.2"};
		
	//------------------------------------------------------------------------------------------------------------
	// getProtocol()
	//------------------------------------------------------------------------------------------------------------
	
	@Override
	public int getProtocol()
	{
		// protocolToString turns this code into the label used in every log line of this class,
		// and the same code is passed into each HTTPdConnection.
		return(2);		// TLS
	}
	
	//------------------------------------------------------------------------------------------------------------
	// init()
	//------------------------------------------------------------------------------------------------------------
	
	@Override
	public void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter, HTTPdConnectionList connectionList)
			throws IOException
	{
		this.httpdContext = httpdContext;
		this.ipPortAdapter = ipPortAdapter;
		this.connectionList = connectionList;
		this.httpdProperties = httpdContext.getProperties();
		this.log = httpdProperties.getLogAdapter();
		// The socket factory comes from the port adapter, so the certificate shown to clients is
		// chosen where the adapter was registered, not here.
		SSLServerSocketFactory sslServerSocketfactory = ipPortAdapter.getSslServerSocketFactory();

		log.message(HTTPdLogAdapterInterface.LOG_LEVEL_INFO, HTTPdConnectionAdapterInterface.protocolToString(this.getProtocol()) + " server starting at port " + ipPortAdapter.getInternalServerPort());

		
		// Create SSL Server Socket
		
		if (ipPortAdapter.getBindAddress() == null)
		{
			sslServerSocket = (SSLServerSocket)sslServerSocketfactory.createServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog());
		}
		else
		{
			sslServerSocket = (SSLServerSocket)sslServerSocketfactory.createServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog(), ipPortAdapter.getBindAddress());
		}

		// This must run before the first accept, so that every handshake is limited to these
		// protocols.
		sslServerSocket.setEnabledProtocols(ENABLED_SSL_PROTOCOLS);

		log.message(HTTPdLogAdapterInterface.LOG_LEVEL_DEBUG, HTTPdConnectionAdapterInterface.protocolToString(this.getProtocol()) + " server listening on port " + ipPortAdapter.getInternalServerPort());
	}

	//------------------------------------------------------------------------------------------------------------
	// getNextConnection()
	//------------------------------------------------------------------------------------------------------------
	
	@Override
	public HTTPdConnection getNextConnection() throws IOException
	{
		// Blocks until a client connects. An SSLSocket does its handshake lazily, on first I/O or
		// startHandshake, so accept returns before the TLS handshake happens.
		SSLSocket sslSocket = (SSLSocket)sslServerSocket.accept();
		
		
		// Accepted socket verification
		
		if (verifySocketAccept(sslSocket) == false)
		{
			sslSocket.close();
			return(null);		// Connection does not match required criteria
		}
		
		
		// Generate new connection thread
		
		sslSocket.setSoTimeout(httpdProperties.getClientConnectionReadTimeoutSeconds() * 1000);		// in ms		

		// The same connection list and context are shared by every connection. The accept time is
		// taken as the current time in milliseconds.
		HTTPdConnection httpdConnection = new HTTPdConnection(connectionList, sslSocket, this.getProtocol(), ipPortAdapter.getExternalServerPort(), ipPortAdapter.getInternalServerPort(), System.currentTimeMillis(), httpdContext);

		log.message(HTTPdLogAdapterInterface.LOG_LEVEL_DEBUG, HTTPdConnectionAdapterInterface.protocolToString(this.getProtocol()) + " client connected from " + httpdConnection.getRemoteAddress() + " : " + httpdConnection.getRemotePort());

		return(httpdConnection);
	}

	//------------------------------------------------------------------------------------------------------------
	// verifySocketAccept()
	//------------------------------------------------------------------------------------------------------------
	
	@Override
	public boolean verifySocketAccept(Socket s)
	{
		// The accept decision is left wholly to the context, so any filtering rule lives there.
		return(httpdContext.verifySocketAccept(s));		
	}
	
	//------------------------------------------------------------------------------------------------------------
	// shutdown()
	//------------------------------------------------------------------------------------------------------------
	
	@Override
	public void shutdown() throws IOException
	{
		// Closing the listening socket makes a thread blocked in accept throw a SocketException.
		sslServerSocket.close();	
	}
}
