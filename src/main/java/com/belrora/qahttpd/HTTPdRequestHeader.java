package com.belrora.qahttpd;

import java.util.Map;
import java.util.TreeMap;

/**
 * The request line and header fields of one received request.
 */
public class HTTPdRequestHeader {
	
	private final long requestHeaderId;
	private final long firstReceivedByteTimeStamp;
	private final String method;
	private final String path;
	private final String version;
	/**
	 * Field names are matched ignoring case; a repeated field keeps its first value.
	 */
	private final TreeMap<String, String> fieldMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	
	
	
	HTTPdRequestHeader(long requestHeaderId, long firstReceivedByteTimeStamp, String method, String path,
		String version, Map<String, String> fieldMap) {
		this.requestHeaderId = requestHeaderId;
		this.firstReceivedByteTimeStamp = firstReceivedByteTimeStamp;
		this.method = method;
		this.path = path;
		this.version = version;
		this.fieldMap.putAll(fieldMap);
	}
	
	
	long getRequestHeaderId() {
		return requestHeaderId;
	}
	
	
	/**
	 * The time in ms when the first byte of the request arrived.
	 */
	public long getFirstReceivedByteTimeStamp() {
		return firstReceivedByteTimeStamp;
	}
	
	
	String getMethod() {
		return method;
	}
	
	
	/**
	 * The request target without its query.
	 */
	String getPath() {
		return path;
	}
	
	
	String getVersion() {
		return version;
	}
	
	
	/**
	 * Returns null when the request has no such field.
	 */
	String getField(String name) {
		return fieldMap.get(name);
	}
	
}
