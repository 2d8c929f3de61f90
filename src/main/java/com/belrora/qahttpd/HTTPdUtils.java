package com.belrora.qahttpd;

import java.util.HexFormat;

public class HTTPdUtils {
	
	private HTTPdUtils() {}
	
	
	/**
	 * Lower case hex digits, two per byte.
	 */
	public static String bytesToHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
	
}
