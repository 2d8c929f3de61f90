package com.belrora.qahttpd;

import com.galnemex.tools.logging.LogAdapterInterface;

/**
 * The log of the QA HTTPd: levels DEBUG=4, INFO=7, WARN=8, ERROR=9, FATAL=10. A message is written
 * when its level is at least the adapter's level.
 */
public interface HTTPdLogAdapterInterface extends LogAdapterInterface {
	
	static int stringToLogLevel(String logLevelString) {
		return LogAdapterInterface.stringToLogLevel(logLevelString);
	}
	
	
	static String logLevelToString(int logLevel) {
		return LogAdapterInterface.logLevelToString(logLevel);
	}
	
}
