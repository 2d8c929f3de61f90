/*
 * Response body recorder. getRawResponseContentLength() adds the count of bytes as relayed, with
 * chunk framing and compression, which stays valid after the stored copy was dropped for size.
 */
package com.galnemex.proxyrecorder.recording;

import com.eclipsesource.json.JsonObject;
import com.galnemex.proxyrecorder.product.HTTPResponseHeader;

/**
 * A recorded response body.
 */
public class RecordedHttpResponseContent extends RecordedHttpContent
{
	public RecordedHttpResponseContent(HTTPResponseHeader header)
	{
		super(header);
	}

	public RecordedHttpResponseContent(HTTPResponseHeader header, JsonObject o)
	{
		super(header, o);
	}

	/**
	 * The bytes as transmitted.
	 */
	public long getRawResponseContentLength()
	{
		return(getNumTransmittedBytes());
	}
}
