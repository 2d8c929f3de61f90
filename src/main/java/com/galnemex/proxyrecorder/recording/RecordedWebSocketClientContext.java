package com.galnemex.proxyrecorder.recording;

/**
 * The WebSocket connection of a recorded URL element.
 */
public class RecordedWebSocketClientContext
{
	private final long createTimestamp;

	public RecordedWebSocketClientContext(long createTimestamp)
	{
		this.createTimestamp = createTimestamp;
	}

	public long getCreateTimestamp()
	{
		return(createTimestamp);
	}
}
