package com.galnemex.proxyrecorder.product;

import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP response header: version, status code and reason.
 */
public class HTTPResponseHeader extends HTTPHeader
{
	private final int statusCode;

	public HTTPResponseHeader(String headerText)
	{
		super(headerText);
		String[] parts = getFirstLine().split(" ", 3);
		try
		{
			statusCode = Integer.parseInt(parts[1]);
		}
		catch (RuntimeException e)
		{
			throw new IllegalArgumentException("Invalid HTTP status line: " + getFirstLine());
		}
	}

	/**
	 * Null when the stream ends before a response starts.
	 */
	public static HTTPResponseHeader read(InputStream in) throws IOException
	{
		String headerText = readHeaderText(in);
		return(headerText == null ? null : new HTTPResponseHeader(headerText));
	}

	public int getStatusCode()
	{
		return(statusCode);
	}
}
