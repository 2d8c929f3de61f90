package com.galnemex.proxyrecorder.search;

import com.eclipsesource.json.JsonObject;

/**
 * One place of one element that holds the searched text.
 */
public class SearchTextInRecordingResult
{
	public static final String PLACE_HTTP_REQUEST_HEADER = "httpRequestHeader";
	public static final String PLACE_HTTP_REQUEST_CONTENT = "httpRequestContent";
	public static final String PLACE_HTTP_RESPONSE_HEADER = "httpResponseHeader";
	public static final String PLACE_HTTP_RESPONSE_CONTENT = "httpResponseContent";
	public static final String PLACE_WEBSOCKET_FRAME = "webSocketFrame";

	private final long elementId;
	private final String place;
	private final int webSocketFrameIndex;
	private final String foundText;

	/**
	 * webSocketFrameIndex is -1 unless the place is a WebSocket frame; foundText is the form of the
	 * search text that was found (as given or URL-encoded).
	 */
	public SearchTextInRecordingResult(long elementId, String place, int webSocketFrameIndex, String foundText)
	{
		this.elementId = elementId;
		this.place = place;
		this.webSocketFrameIndex = webSocketFrameIndex;
		this.foundText = foundText;
	}

	public JsonObject toJsonObject()
	{
		JsonObject o = new JsonObject();
		o.add("elementId", elementId);
		o.add("place", place);
		o.add("webSocketFrameIndex", webSocketFrameIndex);
		o.add("foundText", foundText);
		return(o);
	}
}
