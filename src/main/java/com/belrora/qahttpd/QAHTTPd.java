package com.belrora.qahttpd;

import java.io.IOException;

/**
 * The QA HTTPd web server. The constructor creates the context and the log adapter; start() opens
 * the ports and starts the server's threads.
 */
public class QAHTTPd {
	
	private static final long HOUSEKEEPING_INTERVAL_MILLIS = 5000L;
	
	private final QAHTTPdProperties httpdProperties;
	private final QAHTTPdContext httpdContext;
	private final HTTPdConnectionList connectionList = new HTTPdConnectionList();
	private volatile boolean startCompleted = false;
	
	
	
	/**
	 * Creates the log adapter named by the properties' log adapter class with its no-argument
	 * constructor, calls its init with the new context and sets the properties' log level.
	 */
	public QAHTTPd(QAHTTPdProperties httpdProperties) throws ReflectiveOperationException {
		this.httpdProperties = httpdProperties;
		this.httpdContext = new QAHTTPdContext(httpdProperties);
		
		final HTTPdLogAdapterInterface log = (HTTPdLogAdapterInterface)
			Class.forName(httpdProperties.getLogAdapterClass()).getDeclaredConstructor().newInstance();
		log.init(httpdContext);
		log.setLogLevel(httpdProperties.getLogLevel());
		httpdProperties.setLogAdapter(log);
	}
	
	
	public QAHTTPdContext getHttpdContext() {
		return httpdContext;
	}
	
	
	/**
	 * Opens each IP port adapter and starts its accept loop, then the measuring, housekeeping and IP
	 * blacklist threads. All threads are daemons.
	 */
	public void start() throws IOException, ReflectiveOperationException {
		final HTTPdLogAdapterInterface log = httpdContext.getLogAdapter();
		
		for (QAHTTPdIpPortAdapter ipPortAdapter : httpdProperties.getIpPortAdapterList()) {
			final HTTPdConnectionAdapterInterface connectionAdapter = (HTTPdConnectionAdapterInterface)
				Class.forName(ipPortAdapter.getAdapterClassName()).getDeclaredConstructor().newInstance();
			connectionAdapter.init(httpdContext, ipPortAdapter, connectionList);
			
			final Thread acceptThread = new Thread(() -> acceptConnections(connectionAdapter),
				"QAHTTPd accept port " + ipPortAdapter.getInternalServerPort());
			acceptThread.setDaemon(true);
			acceptThread.start();
		}
		
		final HTTPdInternalCpuAndGcMeasuringThread measuringThread = new HTTPdInternalCpuAndGcMeasuringThread(httpdContext);
		measuringThread.setName("QAHTTPd CPU and GC measuring");
		measuringThread.setDaemon(true);
		measuringThread.start();
		
		final Thread housekeepingThread = new Thread(this::executeHousekeeping, "QAHTTPd housekeeping");
		housekeepingThread.setDaemon(true);
		housekeepingThread.start();
		
		httpdContext.getIpBlacklistThread().start();
		
		startCompleted = true;
		log.message(HTTPdLogAdapterInterface.LOG_LEVEL_INFO, httpdProperties.getServerName() + " started");
	}
	
	
	public boolean isStartCompleted() {
		return startCompleted;
	}
	
	
	private void acceptConnections(HTTPdConnectionAdapterInterface connectionAdapter) {
		for ( ; ; ) {
			try {
				final HTTPdConnection connection = connectionAdapter.getNextConnection();
				if (connection != null) {
					connection.start();
				}
			} catch (IOException ioe) {
				httpdContext.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_LEVEL_ERROR, "Accepting a connection failed", ioe);
			}
		}
	}
	
	
	private void executeHousekeeping() {
		for ( ; ; ) {
			try {
				Thread.sleep(HOUSEKEEPING_INTERVAL_MILLIS);
			} catch (InterruptedException ie) {
				break;
			}
			
			try {
				httpdContext.getAuthenticatedSessionMap().executeHousekeeping(httpdContext);
				connectionList.closeExpiredWebSocketConnections(httpdProperties.getMaxWebSocketConnectTimeSeconds());
			} catch (RuntimeException re) {
				httpdContext.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_LEVEL_ERROR, "Error in housekeeping", re);
			}
		}
	}
	
}
