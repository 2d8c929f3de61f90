/*
 * Builds and starts the HTTPS control server. It generates a server certificate from the
 * configured CN and IP together with the proxy's CA root certificate and private key. It puts that
 * certificate in a key store and an SSL socket factory, and registers
 * ControlServerTLSConnectionAdapter by class name with that factory on the control port. Next it
 * sets session, class-loading, path-rewrite and limit properties, creates the daemon, and adds a
 * plain log adapter and a memory log adapter to the combined log adapter the daemon built. It then
 * starts the daemon, publishes the logs and ServerContext, and waits for startup to finish.
 */
package com.galnemex.remoteproxyrecorder.main;

import com.belrora.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.belrora.qahttpd.HTTPdCombinedLogAdapter;
import com.belrora.qahttpd.HTTPdLogAdapter;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.QAHTTPd;
import com.belrora.qahttpd.QAHTTPdProperties;
import com.galnemex.proxyrecorder.lib.CryptoLib;
import com.galnemex.proxyrecorder.lib.GenerateX509ServerCertificate;

import java.security.KeyStore;

import javax.net.ssl.SSLServerSocketFactory;

//--------------------------------------------------------------------------------------------------------------------------------------------------
// StartControlServer instance
//--------------------------------------------------------------------------------------------------------------------------------------------------


public class StartControlServer
{
	/**
	 * One password both builds the key store and opens it in the socket factory, so the two uses
	 * must match.
	 */
	private static final String KEYSTORE_PASSWORD = "aberaber";		// Key password
	
	
    public StartControlServer(ServerContext serverContext) throws Exception
    {
		GenerateX509ServerCertificate generateX509ServerCertificate = new GenerateX509ServerCertificate();
		generateX509ServerCertificate.generateCertificate(serverContext.getControlServerHttpsCertificateCN(), serverContext.getControlServerHttpsCertificateIP(), serverContext.getProxyServerCaRootX509Certificate(), serverContext.getProxyServerCaRootPrivateKey());
		// The CA root certificate is passed again here together with the same password that the
		// socket factory uses below.
		KeyStore keyStore = generateX509ServerCertificate.getTransientKeyStore(KEYSTORE_PASSWORD, serverContext.getProxyServerCaRootX509Certificate());
		SSLServerSocketFactory sslServerSocketFactory = CryptoLib.getSSLServerSocketFactory(keyStore, KEYSTORE_PASSWORD);		

    	
		QAHTTPdProperties qahttpdProperties = new QAHTTPdProperties();
		// This level string is read raw from the properties and is not checked by ServerContext.
		qahttpdProperties.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(serverContext.getConfigProperties().getProperty("ControlServerLogLevel")));
		qahttpdProperties.setServerName("Remote Proxy Recorder");
		qahttpdProperties.setServerDNSName(serverContext.getControlServerHttpsCertificateCN());

		// The daemon creates the adapter from this class name and passes it this factory. A null
		// bind address makes the adapter listen on all addresses. The same port is given twice, so
		// the external and internal ports match.
		qahttpdProperties.addIpPortAdapter("com.galnemex.remoteproxyrecorder.main.ControlServerTLSConnectionAdapter", sslServerSocketFactory, null, serverContext.getControlServerHttpsPort(), serverContext.getControlServerHttpsPort());
		
		// Only authenticated sessions are allowed; their session id travels in the cookie named on
		// the next line.
		qahttpdProperties.setEnableAnonymousSessions(false);
		qahttpdProperties.setEnableAuthenticatedSessions(true);
		qahttpdProperties.setAuthenticatedSessionCookieName("RemoteProxyRecorderAuthSessionId");
		
		// Makes classes under the portal API package loadable by the daemon.
		qahttpdProperties.addLoadableClassPath("com/galnemex/remoteproxyrecorder/portalapi/*");
		// Maps requested paths to where the files actually lie. For example,
		// .../libs/fabric.js/fabric.min.js is served from .../libs/fabric/js/fabric.min.js.
		qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric.js/fabric.min.js", "/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric/js/fabric.min.js");
		qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver.js/FileSaver.min.js", "/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver/js/FileSaver.min.js");
		qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/favicon.ico", "/com/belrora/qahttpd/demo/htdocs/favicon.ico");

		// QA HTTPd limits and timeouts
		
        qahttpdProperties.setSecurityMaxRequestSize(104857600);							// Max. 100 MB
        // 104857600 is 100 * 1024 * 1024 bytes. The WebSocket connect time 4 * 60 * 60 is 14400
        // seconds. The L suffix makes the 1 * 1024 * 1024 * 1024 traffic limit a long of
        // 1073741824 bytes.
        qahttpdProperties.setMaxWorkerThreadBusyTimeoutSeconds(150);
        qahttpdProperties.setMaxWorkerThreadProcessingTimeoutSeconds(120);
        qahttpdProperties.setMaxWebSocketConnectTimeSeconds(4 * 60 * 60);
        qahttpdProperties.setSecurityMaxInboundWebSocketTrafficPerConnection(1 * 1024 * 1024 * 1024L);
        qahttpdProperties.setSecurityMaxInboundWebSocketPayloadLengthPerFrame(50 * 1024 * 1024);
        qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(10);
        qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpLimit(1000);
        
		// The daemon instantiates this class itself, and the cast to HTTPdCombinedLogAdapter below
		// depends on this choice.
		qahttpdProperties.setLogAdapterClass(HTTPdCombinedLogAdapter.class.getName());
		
		QAHTTPd qahttpd = new QAHTTPd(qahttpdProperties);

		HTTPdLogAdapter httpdLogAdapter = new HTTPdLogAdapter();
		// Each added adapter is initialised with the daemon's context before it joins the combined
		// adapter.
		httpdLogAdapter.init(qahttpd.getHttpdContext());
		HTTPdCombinedLogAdapter httpdCombinedLogAdapter = (HTTPdCombinedLogAdapter)qahttpd.getHttpdContext().getLogAdapter();
		httpdCombinedLogAdapter.addLogAdapter(httpdLogAdapter);

		HTTPdCircularMemoryLogAdapter httpdCircularMemoryLogAdapter = new HTTPdCircularMemoryLogAdapter();
		httpdCircularMemoryLogAdapter.init(qahttpd.getHttpdContext());
		httpdCombinedLogAdapter.addLogAdapter(httpdCircularMemoryLogAdapter);

		// The level is set after both adapters are added, taking the value from the properties.
		httpdCombinedLogAdapter.setLogLevel(qahttpdProperties.getLogLevel());
		
		// The logs and ServerContext are published only after start.
		qahttpd.start();
		
		serverContext.setControlServerLog(qahttpd.getHttpdContext().getLogAdapter(), httpdCircularMemoryLogAdapter);
		
		// Stored under the key "ServerContext" in the daemon context's shared map.
		qahttpd.getHttpdContext().getHashMap().putObject("ServerContext", serverContext);
        
		// Polls once per second. waitCount is incremented before the comparison, so the exception
		// comes when it reaches 61, about 61 seconds after start.
		int waitCount = 0;
		while (! qahttpd.isStartCompleted())
		{
        	Thread.sleep(1000);
        	
        	if (++waitCount > 60)
        	{
        		throw new RuntimeException("QAHTTPd not started");
        	}
		}
    }
}
