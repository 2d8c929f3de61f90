package com.belrora.qahttpd;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Request paths that are replaced by another path before the request is dispatched.
 */
public class HTTPdRequestPathRewriteMap {
	
	private final ConcurrentHashMap<String, String> rewriteMap = new ConcurrentHashMap<>();
	
	
	
	public void addRewritePath(String fromPath, String toPath) {
		rewriteMap.put(fromPath, toPath);
	}
	
	
	String rewritePath(String path) {
		return rewriteMap.getOrDefault(path, path);
	}
	
}
