package com.belrora.qahttpd;

/**
 * A weblet answers HTTP requests at the path of its class. A new instance serves each request.
 */
public interface HTTPdWebletInterface {
	
	/**
	 * Requests with another method are answered with 405.
	 */
	String[] getAllowedHTTPRequestMethods();
	
	
	/**
	 * An exception thrown here is logged and answered with 500.
	 */
	void execute(HTTPdRequest request, HTTPdResponse response, QAHTTPdContext httpdContext) throws Exception;
	
}
