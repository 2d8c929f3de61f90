package com.belrora.qahttpd;

import java.net.Socket;
import java.util.HashMap;

/**
 * The state that a QA HTTPd server shares with its adapters, weblets and processlets.
 */
public class QAHTTPdContext {
	
	private final QAHTTPdProperties httpdProperties;
	private final HTTPdAuthenticatedSessionMap authenticatedSessionMap = new HTTPdAuthenticatedSessionMap();
	private final HTTPdIpBlacklistThread ipBlacklistThread;
	private final HTTPdHashMap hashMap = new HTTPdHashMap();
	private final HTTPdStatistic osCpuLoadStatistic = new HTTPdStatistic();
	private final HTTPdStatistic jvmProcessCpuLoadStatistic = new HTTPdStatistic();
	private final HTTPdStatistic numGcRunsStatistic = new HTTPdStatistic();
	/**
	 * Inbound WebSocket frames per remote address in the current time frame. Its monitor also guards
	 * inboundWebSocketFramesTimeFrame.
	 */
	private final HashMap<String, Integer> inboundWebSocketFramesPerIpMap = new HashMap<>();
	private long inboundWebSocketFramesTimeFrame = 0;
	
	
	
	QAHTTPdContext(QAHTTPdProperties httpdProperties) {
		this.httpdProperties = httpdProperties;
		this.ipBlacklistThread = new HTTPdIpBlacklistThread(httpdProperties);
	}
	
	
	public QAHTTPdProperties getProperties() {
		return httpdProperties;
	}
	
	
	public HTTPdLogAdapterInterface getLogAdapter() {
		return httpdProperties.getLogAdapter();
	}
	
	
	public HTTPdHashMap getHashMap() {
		return hashMap;
	}
	
	
	HTTPdAuthenticatedSessionMap getAuthenticatedSessionMap() {
		return authenticatedSessionMap;
	}
	
	
	HTTPdIpBlacklistThread getIpBlacklistThread() {
		return ipBlacklistThread;
	}
	
	
	HTTPdStatistic getOsCpuLoadStatistic() {
		return osCpuLoadStatistic;
	}
	
	
	HTTPdStatistic getJvmProcessCpuLoadStatistic() {
		return jvmProcessCpuLoadStatistic;
	}
	
	
	HTTPdStatistic getNumGcRunsStatistic() {
		return numGcRunsStatistic;
	}
	
	
	/**
	 * Refuses and closes the socket of a blacklisted remote address while the IP blacklist is enabled.
	 */
	public boolean verifySocketAccept(Socket socket) {
		final String remoteAddress = socket.getInetAddress().getHostAddress();
		
		if (httpdProperties.isSecurityIpBlacklistEnabled() && ipBlacklistThread.isBlacklisted(remoteAddress)) {
			getLogAdapter().message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "Connection from blacklisted IP address " + remoteAddress + " refused");
			return false;
		}
		return true;
	}
	
	
	public void reportFailedAuthenticationAttempt(String remoteAddress, String userId) {
		ipBlacklistThread.reportFailedAuthenticationAttempt(remoteAddress, userId);
	}
	
	
	public void reportAuthenticatedFormSubmit(String remoteAddress) {
		ipBlacklistThread.reportAuthenticatedFormSubmit(remoteAddress);
	}
	
	
	/**
	 * Counts one inbound WebSocket frame of the address. Returns false when the address has sent more
	 * frames than the limit in the current time frame.
	 */
	boolean countInboundWebSocketFrame(String remoteAddress) {
		final long timeFrame = System.currentTimeMillis() /
			(httpdProperties.getSecurityMaxInboundWebSocketFramesPerIpTimeFrame() * 1000L);
		
		synchronized (inboundWebSocketFramesPerIpMap) {
			if (timeFrame != inboundWebSocketFramesTimeFrame) {
				inboundWebSocketFramesPerIpMap.clear();
				inboundWebSocketFramesTimeFrame = timeFrame;
			}
			return inboundWebSocketFramesPerIpMap.merge(remoteAddress, 1, Integer::sum) <=
				httpdProperties.getSecurityMaxInboundWebSocketFramesPerIpLimit();
		}
	}
	
}
