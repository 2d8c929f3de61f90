package com.belrora.qahttpd;

import java.util.HashMap;

/**
 * Objects that the application shares with its weblets and processlets, by name.
 */
public class HTTPdHashMap {
	
	private final HashMap<String, Object> objectMap = new HashMap<>();
	
	
	
	public synchronized void putObject(String key, Object value) {
		objectMap.put(key, value);
	}
	
	
	/**
	 * Returns null when no object is stored under the key.
	 */
	public synchronized Object getObject(String key) {
		return objectMap.get(key);
	}
	
}
