/*
 * Holds the ordered elements of a recording and converts them to and from a JSON object with one
 * "elements" array. There is no add method: getElementList() hands out the live copy-on-write
 * list, so iterating readers work on a snapshot. Serializing delegates to each element; URL
 * elements get the three include flags and other elements use their own form.
 */
package com.galnemex.proxyrecorder.recording;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The recorded elements in recording order. Readers may iterate while the proxy appends.
 */
public class RecordedSession
{
	private final List<AbstractRecordedElement> elementList = new CopyOnWriteArrayList<AbstractRecordedElement>();

	public RecordedSession()
	{
	}

	/**
	 * Reads the form written by toJsonObject().
	 */
	public RecordedSession(JsonObject o)
	{
		for (JsonValue value : o.get("elements").asArray())
		{
			JsonObject e = value.asObject();
			// The type number picks the subclass. A missing or unknown type fails the whole load
			// instead of dropping that element.
			switch (e.getInt("elementType", -1))
			{
			case AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK:
				elementList.add(new RecordedPageBreakElement(e));
				break;
			case AbstractRecordedElement.ELEMENT_TYPE_URL:
				elementList.add(new RecordedUrlElement(e));
				break;
			default:
				throw new IllegalArgumentException("Unknown element type: " + e);
			}
		}
	}

	public int getNumElements()
	{
		return(elementList.size());
	}

	public List<AbstractRecordedElement> getElementList()
	{
		return(elementList);
	}

	public JsonObject toJsonObject()
	{
		// Full export: request bodies, response bodies and WebSocket frames are all included.
		return(toJsonObject(true, true, true));
	}

	public JsonObject toJsonObject(boolean includeUrlRequestContentData, boolean includeUrlResponseContentData, boolean includeUrlWebSocketFrames)
	{
		JsonArray elements = new JsonArray();
		for (AbstractRecordedElement element : elementList)
		{
			if (element.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL)
			{
				elements.add(((RecordedUrlElement) element).toJsonObject(includeUrlRequestContentData, includeUrlResponseContentData, includeUrlWebSocketFrames));
			}
			else
			{
				elements.add(element.toJsonObject());
			}
		}
		return(new JsonObject().add("elements", elements));
	}
}
