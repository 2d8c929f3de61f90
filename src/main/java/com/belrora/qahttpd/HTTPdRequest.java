package com.belrora.qahttpd;

/**
 * A request as a weblet sees it.
 */
public class HTTPdRequest {
	
	private final HTTPdRequestHeader requestHeader;
	private final byte[] content;
	private final String remoteAddress;
	
	
	
	HTTPdRequest(HTTPdRequestHeader requestHeader, byte[] content, String remoteAddress) {
		this.requestHeader = requestHeader;
		this.content = content;
		this.remoteAddress = remoteAddress;
	}
	
	
	public HTTPdRequestHeader getRequestHeader() {
		return requestHeader;
	}
	
	
	/**
	 * The media type of the Content-Type field without its parameters, or "" when the field is absent.
	 */
	public String getContentType() {
		final String contentType = requestHeader.getField("Content-Type");
		if (contentType == null) {
			return "";
		}
		final int parameterIndex = contentType.indexOf(';');
		return (parameterIndex < 0 ? contentType : contentType.substring(0, parameterIndex)).trim();
	}
	
	
	/**
	 * The request body; empty without a Content-Length field.
	 */
	public byte[] getContent() {
		return content;
	}
	
	
	public String getRemoteAddress() {
		return remoteAddress;
	}
	
}
