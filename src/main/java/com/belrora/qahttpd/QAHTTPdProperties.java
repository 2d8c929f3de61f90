/*
 * Holds the server's settings with their defaults, as plain unsynchronized fields that are set
 * before the QAHTTPd constructor reads them. The constructor reads the log adapter class and log
 * level, builds the adapter and stores it back here, and QAHTTPdContext hands that adapter to
 * every thread. The package-private getters feed the IP blacklist, the WebSocket limits and the
 * housekeeping.
 */
package com.belrora.qahttpd;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The settings of a QA HTTPd server. They are set before the server is constructed.
 */
public class QAHTTPdProperties {
	
	/**
	 * Default INFO (7); the QAHTTPd constructor copies it into the log adapter it creates.
	 */
	private int logLevel = HTTPdLogAdapterInterface.LOG_LEVEL_INFO;
	/**
	 * Loaded with Class.forName, so it must be a fully qualified name of an
	 * HTTPdLogAdapterInterface class with a public no-argument constructor; otherwise the QAHTTPd
	 * constructor throws.
	 */
	private String logAdapterClass = HTTPdLogAdapter.class.getName();
	/**
	 * Volatile because the server constructor writes it and the accept, housekeeping, blacklist
	 * and receiver threads read it through QAHTTPdContext.
	 */
	private volatile HTTPdLogAdapterInterface logAdapter = null;
	private String serverName = "QA HTTPd";
	private String serverDNSName = "localhost";
	/**
	 * QAHTTPd.start creates one connection adapter and one accept thread for each entry, in list
	 * order.
	 */
	private final ArrayList<QAHTTPdIpPortAdapter> ipPortAdapterList = new ArrayList<>();
	private final ArrayList<String> loadableClassPathList = new ArrayList<>();
	/**
	 * Backed by a ConcurrentHashMap, so paths may be added while requests are dispatched.
	 */
	private final HTTPdRequestPathRewriteMap requestPathRewriteMap = new HTTPdRequestPathRewriteMap();
	private int clientConnectionReadTimeoutSeconds = 30;
	
	private boolean enableAnonymousSessions = false;
	private boolean enableAuthenticatedSessions = false;
	private String authenticatedSessionCookieName = "QAHTTPdAuthSessionId";
	/**
	 * 1800 s = 30 minutes.
	 */
	private int authenticatedSessionTimeoutSeconds = 1800;
	/**
	 * 28800 s = 8 hours.
	 */
	private int authenticatedSessionMaxTimeSeconds = 28800;
	
	private boolean securityIpBlacklistEnabled = true;
	/**
	 * 600 s = 10 minutes; the blacklist thread sweeps once a second, so an entry lasts up to about
	 * one second longer.
	 */
	private int securityIpBlacklistTimeSeconds = 600;
	/**
	 * The check is strictly greater, so an address is blacklisted on its 11th failure since its
	 * last authenticated form submit.
	 */
	private int securityMaxFailedAuthenticationAttemptsPerIpLimit = 10;
	private int securityMaxUserAgentChangesPerAuthenticatedSessionLimit = 3;
	private int securityMaxIpsPerAuthenticatedSessionLimit = 3;
	private int securityMaxAuthenticatedSessionsPerIpLimit = 100;
	/**
	 * 10 MiB = 10,485,760 bytes.
	 */
	private int securityMaxRequestSize = 10 * 1024 * 1024;
	
	private int maxWorkerThreadBusyTimeoutSeconds = 150;
	private int maxWorkerThreadProcessingTimeoutSeconds = 120;
	/**
	 * 14400 s = 4 hours; housekeeping checks every 5 seconds, so a WebSocket may stay open up to
	 * about 5 seconds past this.
	 */
	private int maxWebSocketConnectTimeSeconds = 4 * 60 * 60;
	/**
	 * 1 GiB = 1,073,741,824 bytes of payload per connection, summed over all frames.
	 */
	private long securityMaxInboundWebSocketTrafficPerConnection = 1024 * 1024 * 1024L;
	/**
	 * A frame whose payload is longer than 1 MiB makes Frame.read throw, which ends the receiver.
	 */
	private int securityMaxInboundWebSocketPayloadLengthPerFrame = 1024 * 1024;
	/**
	 * Windows are aligned to the clock: the window index is currentTimeMillis / 10000, so at
	 * 1,234,567 ms the index is 123, and all counts reset when the index changes.
	 */
	private int securityMaxInboundWebSocketFramesPerIpTimeFrame = 10;		// seconds
	/**
	 * Compared with at most, so the 1001st frame from one address within a window closes that
	 * WebSocket.
	 */
	private int securityMaxInboundWebSocketFramesPerIpLimit = 1000;
	
	
	
	public int getLogLevel() {
		return logLevel;
	}
	
	
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	
	
	/**
	 * The class of the server's log adapter, created with its no-argument constructor.
	 */
	public void setLogAdapterClass(String logAdapterClass) {
		this.logAdapterClass = logAdapterClass;
	}
	
	
	String getLogAdapterClass() {
		return logAdapterClass;
	}
	
	
	/**
	 * The log adapter created by the server, or null before the server is constructed.
	 */
	public HTTPdLogAdapterInterface getLogAdapter() {
		// QAHTTPdContext.getLogAdapter returns this field, so it is null there too until the
		// server is constructed.
		return logAdapter;
	}
	
	
	void setLogAdapter(HTTPdLogAdapterInterface logAdapter) {
		this.logAdapter = logAdapter;
	}
	
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	
	String getServerName() {
		return serverName;
	}
	
	
	public void setServerDNSName(String serverDNSName) {
		this.serverDNSName = serverDNSName;
	}
	
	
	/**
	 * @param adapterClassName class implementing HTTPdConnectionAdapterInterface
	 * @param sslServerSocketFactory for TLS adapters, else null
	 * @param bindAddress null means all local addresses
	 */
	public void addIpPortAdapter(String adapterClassName, SSLServerSocketFactory sslServerSocketFactory,
		InetAddress bindAddress, int externalServerPort, int internalServerPort) {
		// The class name is not checked here; a bad name fails only in QAHTTPd.start with a
		// ReflectiveOperationException.
		ipPortAdapterList.add(new QAHTTPdIpPortAdapter(adapterClassName, sslServerSocketFactory, bindAddress,
			externalServerPort, internalServerPort));
	}
	
	
	List<QAHTTPdIpPortAdapter> getIpPortAdapterList() {
		// Returns the live list, not a copy.
		return ipPortAdapterList;
	}
	
	
	/**
	 * "a/b/*" makes each weblet and processlet class of the package a.b addressable at "/a/b/ClassName".
	 */
	public void addLoadableClassPath(String loadableClassPath) {
		loadableClassPathList.add(loadableClassPath);
	}
	
	
	List<String> getLoadableClassPathList() {
		return loadableClassPathList;
	}
	
	
	public HTTPdRequestPathRewriteMap getRequestPathRewriteMap() {
		return requestPathRewriteMap;
	}
	
	
	public int getClientConnectionReadTimeoutSeconds() {
		return clientConnectionReadTimeoutSeconds;
	}
	
	
	public void setEnableAnonymousSessions(boolean enableAnonymousSessions) {
		this.enableAnonymousSessions = enableAnonymousSessions;
	}
	
	
	public void setEnableAuthenticatedSessions(boolean enableAuthenticatedSessions) {
		this.enableAuthenticatedSessions = enableAuthenticatedSessions;
	}
	
	
	boolean isEnableAuthenticatedSessions() {
		return enableAuthenticatedSessions;
	}
	
	
	public void setAuthenticatedSessionCookieName(String authenticatedSessionCookieName) {
		this.authenticatedSessionCookieName = authenticatedSessionCookieName;
	}
	
	
	String getAuthenticatedSessionCookieName() {
		return authenticatedSessionCookieName;
	}
	
	
	int getAuthenticatedSessionTimeoutSeconds() {
		return authenticatedSessionTimeoutSeconds;
	}
	
	
	int getAuthenticatedSessionMaxTimeSeconds() {
		return authenticatedSessionMaxTimeSeconds;
	}
	
	
	boolean isSecurityIpBlacklistEnabled() {
		return securityIpBlacklistEnabled;
	}
	
	
	int getSecurityIpBlacklistTimeSeconds() {
		return securityIpBlacklistTimeSeconds;
	}
	
	
	int getSecurityMaxFailedAuthenticationAttemptsPerIpLimit() {
		return securityMaxFailedAuthenticationAttemptsPerIpLimit;
	}
	
	
	int getSecurityMaxUserAgentChangesPerAuthenticatedSessionLimit() {
		return securityMaxUserAgentChangesPerAuthenticatedSessionLimit;
	}
	
	
	int getSecurityMaxIpsPerAuthenticatedSessionLimit() {
		return securityMaxIpsPerAuthenticatedSessionLimit;
	}
	
	
	int getSecurityMaxAuthenticatedSessionsPerIpLimit() {
		return securityMaxAuthenticatedSessionsPerIpLimit;
	}
	
	
	/**
	 * Requests with more bytes (header and content) are answered with 413.
	 */
	public void setSecurityMaxRequestSize(int securityMaxRequestSize) {
		this.securityMaxRequestSize = securityMaxRequestSize;
	}
	
	
	int getSecurityMaxRequestSize() {
		return securityMaxRequestSize;
	}
	
	
	/**
	 * Stored only.
	 */
	public void setMaxWorkerThreadBusyTimeoutSeconds(int maxWorkerThreadBusyTimeoutSeconds) {
		this.maxWorkerThreadBusyTimeoutSeconds = maxWorkerThreadBusyTimeoutSeconds;
	}
	
	
	/**
	 * Stored only.
	 */
	public void setMaxWorkerThreadProcessingTimeoutSeconds(int maxWorkerThreadProcessingTimeoutSeconds) {
		this.maxWorkerThreadProcessingTimeoutSeconds = maxWorkerThreadProcessingTimeoutSeconds;
	}
	
	
	public void setMaxWebSocketConnectTimeSeconds(int maxWebSocketConnectTimeSeconds) {
		this.maxWebSocketConnectTimeSeconds = maxWebSocketConnectTimeSeconds;
	}
	
	
	int getMaxWebSocketConnectTimeSeconds() {
		return maxWebSocketConnectTimeSeconds;
	}
	
	
	public void setSecurityMaxInboundWebSocketTrafficPerConnection(long securityMaxInboundWebSocketTrafficPerConnection) {
		this.securityMaxInboundWebSocketTrafficPerConnection = securityMaxInboundWebSocketTrafficPerConnection;
	}
	
	
	long getSecurityMaxInboundWebSocketTrafficPerConnection() {
		return securityMaxInboundWebSocketTrafficPerConnection;
	}
	
	
	public void setSecurityMaxInboundWebSocketPayloadLengthPerFrame(int securityMaxInboundWebSocketPayloadLengthPerFrame) {
		this.securityMaxInboundWebSocketPayloadLengthPerFrame = securityMaxInboundWebSocketPayloadLengthPerFrame;
	}
	
	
	int getSecurityMaxInboundWebSocketPayloadLengthPerFrame() {
		return securityMaxInboundWebSocketPayloadLengthPerFrame;
	}
	
	
	/**
	 * In seconds.
	 */
	public void setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(int securityMaxInboundWebSocketFramesPerIpTimeFrame) {
		this.securityMaxInboundWebSocketFramesPerIpTimeFrame = securityMaxInboundWebSocketFramesPerIpTimeFrame;
	}
	
	
	/**
	 * Must be positive: countInboundWebSocketFrame divides the clock by this value times 1000.
	 */
	int getSecurityMaxInboundWebSocketFramesPerIpTimeFrame() {
		return securityMaxInboundWebSocketFramesPerIpTimeFrame;
	}
	
	
	public void setSecurityMaxInboundWebSocketFramesPerIpLimit(int securityMaxInboundWebSocketFramesPerIpLimit) {
		this.securityMaxInboundWebSocketFramesPerIpLimit = securityMaxInboundWebSocketFramesPerIpLimit;
	}
	
	
	int getSecurityMaxInboundWebSocketFramesPerIpLimit() {
		return securityMaxInboundWebSocketFramesPerIpLimit;
	}
	
}
