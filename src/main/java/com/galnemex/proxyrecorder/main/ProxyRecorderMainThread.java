/*
 * Builds the shared context from the settings in the constructor, so a bad port or an unreadable
 * CA file fails there, before the thread starts. run then accepts connections in an endless loop
 * and hands each one to its own ClientConnection thread. Client threads are daemons, so they do
 * not keep the JVM alive.
 */
package com.galnemex.proxyrecorder.main;

import com.galnemex.proxyrecorder.lib.CryptoLib;
import com.galnemex.proxyrecorder.lib.ReadX509CertificateFromPemFile;
import com.galnemex.proxyrecorder.product.ClientConnection;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * The proxy server: listens on ProxyPort and serves each client on its own thread. Reads the
 * settings CaRootCertFilePath, CaRootPrivateKeyFilePath and ProxyPort.
 */
public class ProxyRecorderMainThread extends Thread
{
	private final LogAdapterInterface log;
	private final int proxyPort;
	private final ProxyRecorderContext proxyRecorderContext;

	public ProxyRecorderMainThread(LogAdapterInterface log, Properties properties) throws Exception
	{
		this.log = log;
		// A missing ProxyPort key gives a null value and throws here; trimming lets spaces around
		// the number parse.
		proxyPort = Integer.parseInt(properties.getProperty("ProxyPort").trim());
		ReadX509CertificateFromPemFile caRootCertPemFile = new ReadX509CertificateFromPemFile(new File(properties.getProperty("CaRootCertFilePath")));
		proxyRecorderContext = new ProxyRecorderContext(log, caRootCertPemFile.getX509Certificate(), CryptoLib.readPrivateKeyFromPKCS8PemFile(new File(properties.getProperty("CaRootPrivateKeyFilePath"))));
	}

	public ProxyRecorderContext getProxyRecorderContext()
	{
		return(proxyRecorderContext);
	}

	@Override
	public void run()
	{
		try (ServerSocket serverSocket = new ServerSocket(proxyPort))
		{
			log.message(LogAdapterInterface.LOG_LEVEL_INFO, "Proxy recorder listening on port " + proxyPort);
			while (true)
			{
				// Any exception from accept or from starting a thread ends the loop and closes the
				// server socket. Client threads that are already running keep using the shared
				// context.
				Socket socket = serverSocket.accept();
				ClientConnection clientConnection = new ClientConnection(proxyRecorderContext, socket);
				clientConnection.setName("Proxy client " + socket.getRemoteSocketAddress());
				clientConnection.setDaemon(true);
				clientConnection.start();
			}
		}
		catch (Exception e)
		{
			log.message(LogAdapterInterface.LOG_LEVEL_FATAL, "Proxy recorder stopped", e);
		}
	}
}
