/*
 * Finds which URL elements of a recording contain a text, place by place. A caller builds the
 * search from the session and text, switches on places and options through the setters, then calls
 * performSearch(). Every place starts switched off, so if no setter is called the result is empty.
 * Elements are checked in session order across request header, request body, response header,
 * response body and each WebSocket frame. Bodies are decoded first and WebSocket payloads are read
 * as UTF-8. Page breaks and excluded ids are skipped.
 */
package com.galnemex.proxyrecorder.search;

import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedHttpContent;
import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.proxyrecorder.recording.RecordedWebSocketFrame;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Searches the URL elements of a recording for a text: one result per element and place that
 * holds it. The search stops at getLimitMaxResults() results.
 */
public class SearchTextInRecording
{
	private static final int LIMIT_MAX_RESULTS = 1000;

	private final RecordedSession recordedSession;
	private final String searchText;
	private Set<Long> excludeRecordedElementIdSet = new HashSet<Long>();
	private boolean ignoreCase = false;
	private boolean searchEncodeDecodeText = false;
	private boolean searchInHttpRequestHeader = false;
	private boolean searchInHttpRequestContent = false;
	private boolean searchInHttpResponseHeader = false;
	private boolean searchInHttpResponseContent = false;
	private boolean searchInWebSocketFrames = false;

	public SearchTextInRecording(RecordedSession recordedSession, String searchText)
	{
		this.recordedSession = recordedSession;
		this.searchText = searchText;
	}

	public void setExcludeRecordedElementIdSet(Set<Long> excludeRecordedElementIdSet)
	{
		this.excludeRecordedElementIdSet = excludeRecordedElementIdSet;
	}

	public void setIgnoreCase(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

	/**
	 * Also look for the URL-encoded form of the text.
	 */
	public void setSearchEncodeDecodeText(boolean searchEncodeDecodeText)
	{
		this.searchEncodeDecodeText = searchEncodeDecodeText;
	}

	public void setSearchInHttpRequestHeader(boolean searchInHttpRequestHeader)
	{
		this.searchInHttpRequestHeader = searchInHttpRequestHeader;
	}

	public void setSearchInHttpRequestContent(boolean searchInHttpRequestContent)
	{
		this.searchInHttpRequestContent = searchInHttpRequestContent;
	}

	public void setSearchInHttpResponseHeader(boolean searchInHttpResponseHeader)
	{
		this.searchInHttpResponseHeader = searchInHttpResponseHeader;
	}

	public void setSearchInHttpResponseContent(boolean searchInHttpResponseContent)
	{
		this.searchInHttpResponseContent = searchInHttpResponseContent;
	}

	public void setSearchInWebSocketFrames(boolean searchInWebSocketFrames)
	{
		this.searchInWebSocketFrames = searchInWebSocketFrames;
	}

	public int getLimitMaxResults()
	{
		return(LIMIT_MAX_RESULTS);
	}

	public List<SearchTextInRecordingResult> performSearch() throws IOException
	{
		List<String> searchTextList = new ArrayList<String>();
		searchTextList.add(searchText);
		// The URL-encoded form is added only when it differs from the text. For example, "a b"
		// also matches "a+b", while "abc" is not searched twice.
		String encodedText = URLEncoder.encode(searchText, StandardCharsets.UTF_8);
		if (searchEncodeDecodeText && encodedText.equals(searchText) == false)
		{
			searchTextList.add(encodedText);
		}

		List<SearchTextInRecordingResult> resultList = new ArrayList<SearchTextInRecordingResult>();
		for (AbstractRecordedElement element : recordedSession.getElementList())
		{
			// Only URL elements carry searchable data, and ids in the exclusion set are skipped
			// entirely.
			if (element.getElementType() != AbstractRecordedElement.ELEMENT_TYPE_URL || excludeRecordedElementIdSet.contains(element.getElementId()))
			{
				continue;
			}
			RecordedUrlElement urlElement = (RecordedUrlElement) element;
			long id = urlElement.getElementId();
			if (searchInHttpRequestHeader)
			{
				search(resultList, searchTextList, id, SearchTextInRecordingResult.PLACE_HTTP_REQUEST_HEADER, -1, urlElement.getHttpRequestHeader().toString());
			}
			if (searchInHttpRequestContent)
			{
				search(resultList, searchTextList, id, SearchTextInRecordingResult.PLACE_HTTP_REQUEST_CONTENT, -1, contentText(urlElement.getHttpRequestContent()));
			}
			if (searchInHttpResponseHeader && urlElement.getHttpResponseHeader() != null)
			{
				search(resultList, searchTextList, id, SearchTextInRecordingResult.PLACE_HTTP_RESPONSE_HEADER, -1, urlElement.getHttpResponseHeader().toString());
			}
			if (searchInHttpResponseContent)
			{
				// getHttpResponseContent() is null before a response arrives; contentText() turns
				// that into no result.
				search(resultList, searchTextList, id, SearchTextInRecordingResult.PLACE_HTTP_RESPONSE_CONTENT, -1, contentText(urlElement.getHttpResponseContent()));
			}
			if (searchInWebSocketFrames)
			{
				// The frame index counts every frame of the element in list order, so a result's
				// index points back into getRecordedWebSocketFrameList().
				int frameIndex = 0;
				for (RecordedWebSocketFrame frame : urlElement.getRecordedWebSocketFrameList())
				{
					search(resultList, searchTextList, id, SearchTextInRecordingResult.PLACE_WEBSOCKET_FRAME, frameIndex++, new String(frame.getWebSocketFrame().getPayload(), StandardCharsets.UTF_8));
				}
			}
			// The limit is checked only after the whole element. search() also refuses additions
			// once the limit is reached, so the list never exceeds 1000.
			if (resultList.size() >= LIMIT_MAX_RESULTS)
			{
				break;
			}
		}
		return(resultList);
	}

	/**
	 * Null when there is no complete content to search.
	 */
	private static String contentText(RecordedHttpContent content) throws IOException
	{
		// Bodies still being relayed, or dropped for size, yield null, so search() skips them.
		// Otherwise getContent() undoes chunking and compression before the bytes are read as
		// UTF-8, and a decoding failure propagates as IOException.
		if (content == null || content.isTransmitInProgress() || content.isRecordedContentTooLarge())
		{
			return(null);
		}
		return(new String(content.getContent(), StandardCharsets.UTF_8));
	}

	private void search(List<SearchTextInRecordingResult> resultList, List<String> searchTextList, long elementId, String place, int webSocketFrameIndex, String text)
	{
		if (text == null || resultList.size() >= LIMIT_MAX_RESULTS)
		{
			return;
		}
		for (String s : searchTextList)
		{
			// With ignoreCase, both sides are lower-cased with the root locale, so matching does
			// not depend on the default locale.
			boolean found = ignoreCase ? text.toLowerCase(Locale.ROOT).contains(s.toLowerCase(Locale.ROOT)) : text.contains(s);
			if (found)
			{
				// Each place gives at most one result: the first form that matches is recorded,
				// with the plain text tried before the encoded one.
				resultList.add(new SearchTextInRecordingResult(elementId, place, webSocketFrameIndex, s));
				return;
			}
		}
	}
}
