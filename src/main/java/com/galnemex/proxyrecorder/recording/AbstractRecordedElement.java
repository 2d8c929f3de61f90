/*
 * Base of every element in a recorded session. A subclass reports its type constant and builds its
 * own JSON on top of newJsonObject(), which writes the id and the type that RecordedSession reads
 * back to choose the subclass.
 */
package com.galnemex.proxyrecorder.recording;

import com.eclipsesource.json.JsonObject;

/**
 * One element of a recorded session: type 0 = page break, type 1 = URL.
 */
public abstract class AbstractRecordedElement
{
	public static final int ELEMENT_TYPE_PAGE_BREAK = 0;
	public static final int ELEMENT_TYPE_URL = 1;

	private final long elementId;

	protected AbstractRecordedElement(long elementId)
	{
		this.elementId = elementId;
	}

	public long getElementId()
	{
		return(elementId);
	}

	public abstract int getElementType();

	public abstract JsonObject toJsonObject();

	protected JsonObject newJsonObject()
	{
		return(new JsonObject().add("elementId", elementId).add("elementType", getElementType()));
	}
}
