package com.belrora.qahttpd;

import java.util.HashMap;

/**
 * Keeps the blacklisted remote IP addresses. The thread removes each entry once it is older than the
 * blacklist time. Blacklisted addresses are refused by QAHTTPdContext.verifySocketAccept.
 */
public class HTTPdIpBlacklistThread extends Thread {
	
	private final QAHTTPdProperties httpdProperties;
	/**
	 * Remote address to the time in ms when it was blacklisted. This map's monitor also guards
	 * failedAuthenticationAttemptsMap.
	 */
	private final HashMap<String, Long> blacklistMap = new HashMap<>();
	private final HashMap<String, Integer> failedAuthenticationAttemptsMap = new HashMap<>();
	
	
	
	HTTPdIpBlacklistThread(QAHTTPdProperties httpdProperties) {
		this.httpdProperties = httpdProperties;
		setName("QAHTTPd IP blacklist");
		setDaemon(true);
	}
	
	
	@Override
	public void run() {
		for ( ; ; ) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ie) {
				break;
			}
			
			final long timeLimit = System.currentTimeMillis() -
				(httpdProperties.getSecurityIpBlacklistTimeSeconds() * 1000L);
			synchronized (blacklistMap) {
				blacklistMap.values().removeIf((blacklistTime) -> blacklistTime < timeLimit);
			}
		}
	}
	
	
	/**
	 * The address is blacklisted when its failures since its last authenticated form submit pass the
	 * limit.
	 */
	void reportFailedAuthenticationAttempt(String remoteAddress, String userId) {
		final int failedAttempts;
		synchronized (blacklistMap) {
			failedAttempts = failedAuthenticationAttemptsMap.merge(remoteAddress, 1, Integer::sum);
		}
		httpdProperties.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN,
			"Failed authentication attempt from " + remoteAddress + ", user ID " + userId);
		
		if (failedAttempts > httpdProperties.getSecurityMaxFailedAuthenticationAttemptsPerIpLimit()) {
			blacklist(remoteAddress, "too many failed authentication attempts");
		}
	}
	
	
	void reportAuthenticatedFormSubmit(String remoteAddress) {
		synchronized (blacklistMap) {
			failedAuthenticationAttemptsMap.remove(remoteAddress);
		}
	}
	
	
	void reportAuthenticatedSessionUserAgentChanged(String remoteAddress) {
		blacklist(remoteAddress, "user agent of authenticated session changed too often");
	}
	
	
	void reportTooManyAuthenticatedSessionIPs(String remoteAddress) {
		blacklist(remoteAddress, "too many IP addresses share an authenticated session");
	}
	
	
	void reportTooManyAuthenticatedSessions(String remoteAddress) {
		blacklist(remoteAddress, "too many authenticated sessions");
	}
	
	
	boolean isBlacklisted(String remoteAddress) {
		synchronized (blacklistMap) {
			return blacklistMap.containsKey(remoteAddress);
		}
	}
	
	
	private void blacklist(String remoteAddress, String reason) {
		synchronized (blacklistMap) {
			// The failures are cleared, so after the entry expires the address starts again at zero.
			failedAuthenticationAttemptsMap.remove(remoteAddress);
			blacklistMap.put(remoteAddress, System.currentTimeMillis());
		}
		httpdProperties.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN,
			"IP address " + remoteAddress + " blacklisted: " + reason);
	}
	
}
