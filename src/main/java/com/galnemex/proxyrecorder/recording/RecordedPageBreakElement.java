/*
 * Page break element that carries a description and a think time in milliseconds, written to JSON
 * after the common id and type. Both constructors go through setUsersDelayMillis(), so a negative
 * delay is rejected even when it comes from JSON. Missing JSON values default to id -1, an empty
 * description and no delay.
 */
package com.galnemex.proxyrecorder.recording;

import com.eclipsesource.json.JsonObject;

/**
 * A page break: starts a page of the recording, with the user's think time before it.
 */
public class RecordedPageBreakElement extends AbstractRecordedElement
{
	private volatile String description;
	private volatile int usersDelayMillis;

	public RecordedPageBreakElement(long elementId, String description, int usersDelayMillis)
	{
		super(elementId);
		setDescription(description);
		setUsersDelayMillis(usersDelayMillis);
	}

	public RecordedPageBreakElement(JsonObject o)
	{
		this(o.getLong("elementId", -1), o.getString("description", ""), o.getInt("usersDelayMillis", 0));
	}

	@Override
	public int getElementType()
	{
		return(ELEMENT_TYPE_PAGE_BREAK);
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setUsersDelayMillis(int usersDelayMillis)
	{
		if (usersDelayMillis < 0)
		{
			throw new IllegalArgumentException("Negative users delay: " + usersDelayMillis);
		}
		this.usersDelayMillis = usersDelayMillis;
	}

	@Override
	public JsonObject toJsonObject()
	{
		return(newJsonObject().add("description", description).add("usersDelayMillis", usersDelayMillis));
	}
}
