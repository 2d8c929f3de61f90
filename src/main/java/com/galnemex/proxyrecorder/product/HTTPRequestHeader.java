package com.galnemex.proxyrecorder.product;

import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP request header: method, URL (absolute, authority or origin form) and version.
 */
public class HTTPRequestHeader extends HTTPHeader
{
	private final String method;
	private volatile String url;
	private final String version;

	public HTTPRequestHeader(String headerText)
	{
		super(headerText);
		String[] parts = getFirstLine().split(" ");
		if (parts.length != 3)
		{
			throw new IllegalArgumentException("Invalid HTTP request line: " + getFirstLine());
		}
		method = parts[0];
		url = parts[1];
		version = parts[2];
	}

	/**
	 * Null when the stream ends before a request starts.
	 */
	public static HTTPRequestHeader read(InputStream in) throws IOException
	{
		String headerText = readHeaderText(in);
		return(headerText == null ? null : new HTTPRequestHeader(headerText));
	}

	public String getMethod()
	{
		return(method);
	}

	public String getUrl()
	{
		return(url);
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	protected String getStartLine()
	{
		return(method + " " + url + " " + version);
	}
}
