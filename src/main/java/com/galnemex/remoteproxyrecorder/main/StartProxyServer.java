/*
 * Builds the settings for the embedded proxy recorder and starts it on its own daemon thread named
 * Proxy. Certificate and key paths come from the configuration file and the listening port from
 * the server context, while the cache, port range, debug, statistics and console settings are
 * fixed here. Before the thread starts, a ProxyAuthenticationPam built from the same context is
 * attached, and the recorder's context is stored in the server context, where the control API
 * handlers read it.
 */
package com.galnemex.remoteproxyrecorder.main;

import com.galnemex.proxyrecorder.main.ProxyRecorderMainThread;

import java.util.Properties;

public class StartProxyServer
{
	public StartProxyServer(ServerContext serverContext) throws Exception
	{
		Properties proxyRecorderProperties = new Properties();
		proxyRecorderProperties.setProperty("CaRootCertFilePath", serverContext.getConfigProperties().getProperty("ProxyServerDefaultCaRootCertFilePath"));
		proxyRecorderProperties.setProperty("CaRootPrivateKeyFilePath", serverContext.getConfigProperties().getProperty("ProxyServerDefaultCaRootPrivateKeyFilePath"));
		proxyRecorderProperties.setProperty("ServerCertFileCacheEnabled", "false");
		// Properties stores text only, so the int port is turned into a string by concatenation.
		proxyRecorderProperties.setProperty("ProxyPort", ""+serverContext.getProxyServerPort());       
		proxyRecorderProperties.setProperty("ProxyBackEndServerStartPortRange", "35000");
		proxyRecorderProperties.setProperty("ProxyBackEndServerEndPortRange", "39999");
		proxyRecorderProperties.setProperty("DebugHttpHeaders", "false");
		proxyRecorderProperties.setProperty("DumpProxyServerStatisticIntervalSeconds", "0");
		proxyRecorderProperties.setProperty("EnableStdinConsole", "false");      
		
		 // Start proxy server
		 ProxyRecorderMainThread proxyRecorderMainThread = new ProxyRecorderMainThread(serverContext.getProxyServerLog(), proxyRecorderProperties);
		 
		 ProxyAuthenticationPam proxyAuthenticationPam = new ProxyAuthenticationPam(serverContext);
		 proxyRecorderMainThread.getProxyRecorderContext().setProxyAuthenticationPamInterface(proxyAuthenticationPam);

		 serverContext.setProxyRecorderContext(proxyRecorderMainThread.getProxyRecorderContext());
		 
		 proxyRecorderMainThread.setName("Proxy");
		 // A daemon thread does not keep the JVM running by itself; the endless sleep loop in main
		 // does that.
		 proxyRecorderMainThread.setDaemon(true);
		 proxyRecorderMainThread.start();
	}
}
