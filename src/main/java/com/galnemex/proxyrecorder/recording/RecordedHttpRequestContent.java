/*
 * Request body recorder. getRawRequestContentLength() adds the count of bytes as relayed, with
 * chunk framing and compression, which stays valid after the stored copy was dropped for size.
 */
package com.galnemex.proxyrecorder.recording;

import com.eclipsesource.json.JsonObject;
import com.galnemex.proxyrecorder.product.HTTPRequestHeader;

/**
 * A recorded request body.
 */
public class RecordedHttpRequestContent extends RecordedHttpContent
{
	public RecordedHttpRequestContent(HTTPRequestHeader header)
	{
		super(header);
	}

	public RecordedHttpRequestContent(HTTPRequestHeader header, JsonObject o)
	{
		super(header, o);
	}

	/**
	 * The bytes as transmitted.
	 */
	public long getRawRequestContentLength()
	{
		return(getNumTransmittedBytes());
	}
}
