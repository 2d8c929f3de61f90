/*
 * Records one proxied request: its target, request header and body recorder. Once a response
 * header arrives, it also holds the response header and body recorder, and after a WebSocket
 * upgrade the connection context and relayed frames. Fields set after construction are volatile
 * and the frame list is copy-on-write, so a relaying thread can update them while others read or
 * serialize. toJsonObject() and the JsonObject constructor mirror each other, and whatever export
 * leaves out (bodies, frames) comes back empty.
 */
package com.galnemex.proxyrecorder.recording;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.galnemex.proxyrecorder.product.HTTPRequestHeader;
import com.galnemex.proxyrecorder.product.HTTPResponseHeader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One recorded request with its response and, after a WebSocket upgrade, its frames. The request
 * header holds the URL in origin form.
 */
public class RecordedUrlElement extends AbstractRecordedElement
{
	private final String protocol;
	private final String targetHost;
	private final int targetPort;
	private final HTTPRequestHeader httpRequestHeader;
	private final RecordedHttpRequestContent httpRequestContent;
	/**
	 * Null until setHttpResponseHeader() runs. A null here means no response has been recorded
	 * yet, which toJsonObject() and the search both check.
	 */
	private volatile HTTPResponseHeader httpResponseHeader = null;
	private volatile RecordedHttpResponseContent httpResponseContent = null;
	private volatile RecordedWebSocketClientContext recordedWebSocketClientContext = null;
	private final List<RecordedWebSocketFrame> recordedWebSocketFrameList = new CopyOnWriteArrayList<RecordedWebSocketFrame>();

	public RecordedUrlElement(long elementId, String protocol, String targetHost, int targetPort, HTTPRequestHeader httpRequestHeader)
	{
		super(elementId);
		this.protocol = protocol;
		this.targetHost = targetHost;
		this.targetPort = targetPort;
		this.httpRequestHeader = httpRequestHeader;
		this.httpRequestContent = new RecordedHttpRequestContent(httpRequestHeader);
	}

	/**
	 * Reads the form written by toJsonObject(); absent contents or frames stay empty.
	 */
	public RecordedUrlElement(JsonObject o)
	{
		super(o.getLong("elementId", -1));
		// Missing keys default to protocol http, an empty host and port 80. The request header
		// text must still hold a three-part request line, or the header constructor throws.
		protocol = o.getString("protocol", "http");
		targetHost = o.getString("targetHost", "");
		targetPort = o.getInt("targetPort", 80);
		httpRequestHeader = new HTTPRequestHeader(o.getString("httpRequestHeader", ""));
		// toJsonObject() always writes httpRequestContent, with or without the raw bytes.
		httpRequestContent = new RecordedHttpRequestContent(httpRequestHeader, o.get("httpRequestContent").asObject());
		// A response is restored only if its header was written, and then its content object is
		// expected too, since the two are written together.
		if (o.get("httpResponseHeader") != null)
		{
			httpResponseHeader = new HTTPResponseHeader(o.getString("httpResponseHeader", ""));
			httpResponseContent = new RecordedHttpResponseContent(httpResponseHeader, o.get("httpResponseContent").asObject());
		}
		if (o.get("webSocketCreateTimestamp") != null)
		{
			recordedWebSocketClientContext = new RecordedWebSocketClientContext(o.getLong("webSocketCreateTimestamp", 0));
		}
		if (o.get("webSocketFrames") != null)
		{
			for (JsonValue frame : o.get("webSocketFrames").asArray())
			{
				recordedWebSocketFrameList.add(new RecordedWebSocketFrame(frame.asObject()));
			}
		}
	}

	@Override
	public int getElementType()
	{
		return(ELEMENT_TYPE_URL);
	}

	public String getProtocol()
	{
		return(protocol);
	}

	public String getTargetHost()
	{
		return(targetHost);
	}

	public int getTargetPort()
	{
		return(targetPort);
	}

	public HTTPRequestHeader getHttpRequestHeader()
	{
		return(httpRequestHeader);
	}

	public RecordedHttpRequestContent getHttpRequestContent()
	{
		return(httpRequestContent);
	}

	public HTTPResponseHeader getHttpResponseHeader()
	{
		return(httpResponseHeader);
	}

	public RecordedHttpResponseContent getHttpResponseContent()
	{
		return(httpResponseContent);
	}

	/**
	 * Sets the response header and starts recording its content.
	 */
	public void setHttpResponseHeader(HTTPResponseHeader httpResponseHeader)
	{
		// The content recorder is set before the header. Because both writes are volatile, a
		// reader that sees a non-null header also finds its matching content.
		this.httpResponseContent = new RecordedHttpResponseContent(httpResponseHeader);
		this.httpResponseHeader = httpResponseHeader;
	}

	public RecordedWebSocketClientContext getRecordedWebSocketClientContext()
	{
		return(recordedWebSocketClientContext);
	}

	public void setRecordedWebSocketClientContext(RecordedWebSocketClientContext recordedWebSocketClientContext)
	{
		this.recordedWebSocketClientContext = recordedWebSocketClientContext;
	}

	public List<RecordedWebSocketFrame> getRecordedWebSocketFrameList()
	{
		return(recordedWebSocketFrameList);
	}

	public void addRecordedWebSocketFrame(RecordedWebSocketFrame recordedWebSocketFrame)
	{
		recordedWebSocketFrameList.add(recordedWebSocketFrame);
	}

	@Override
	public JsonObject toJsonObject()
	{
		// Without flags, only metadata and headers are written: body byte counts and state stay,
		// while raw bytes and frames are left out.
		return(toJsonObject(false, false, false));
	}

	public JsonObject toJsonObject(boolean includeRequestContent, boolean includeResponseContent, boolean includeWebSocketFrames)
	{
		JsonObject o = newJsonObject();
		o.add("protocol", protocol);
		o.add("targetHost", targetHost);
		o.add("targetPort", targetPort);
		o.add("httpRequestHeader", httpRequestHeader.toString());
		o.add("httpRequestContent", httpRequestContent.toJsonObject(includeRequestContent));
		// The header is read once into a local, so the null check and toString() see the same
		// header even if setHttpResponseHeader() runs in between.
		HTTPResponseHeader responseHeader = httpResponseHeader;
		if (responseHeader != null)
		{
			o.add("httpResponseHeader", responseHeader.toString());
			o.add("httpResponseContent", httpResponseContent.toJsonObject(includeResponseContent));
		}
		if (recordedWebSocketClientContext != null)
		{
			o.add("webSocketCreateTimestamp", recordedWebSocketClientContext.getCreateTimestamp());
		}
		// The frame array is written only on request; when it is absent, the constructor leaves
		// the list empty.
		if (includeWebSocketFrames)
		{
			JsonArray frames = new JsonArray();
			for (RecordedWebSocketFrame frame : recordedWebSocketFrameList)
			{
				frames.add(frame.toJsonObject());
			}
			o.add("webSocketFrames", frames);
		}
		return(o);
	}
}
