/*
 * Test weblet that accepts only POST and answers 201 text/plain with the request body, decoded as
 * UTF-8 and prefixed by echo and a space; an empty body gives just that prefix.
 */
package com.belrora.qahttpd.testlets;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.nio.charset.StandardCharsets;

public class EchoWeblet implements HTTPdWebletInterface {
	
	@Override
	public String[] getAllowedHTTPRequestMethods() {
		return new String[] {"POST"};
	}
	
	
	@Override
	public void execute(HTTPdRequest request, HTTPdResponse response, QAHTTPdContext httpdContext) {
		response.setStatusCode(201);
		response.setContentType("text/plain");
		response.print("echo " + new String(request.getContent(), StandardCharsets.UTF_8));
	}
	
}
