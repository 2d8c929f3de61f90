/*
 * Pairs one relayed WebSocket frame with its transmit time and direction, and converts it to and
 * from JSON holding the opcode, FIN flag and Base64 payload. The JSON constructor rebuilds the
 * frame from those three values. Missing keys give timestamp 0, server-to-client direction, FIN
 * set, opcode 0 and an empty payload.
 */
package com.galnemex.proxyrecorder.recording;

import com.belrora.qahttpd.websocket.Frame;
import com.eclipsesource.json.JsonObject;

import java.util.Base64;

/**
 * One relayed WebSocket frame; send = from the client to the server.
 */
public class RecordedWebSocketFrame
{
	private final long transmitTimestamp;
	private final boolean send;
	private final Frame webSocketFrame;

	public RecordedWebSocketFrame(long transmitTimestamp, boolean send, Frame webSocketFrame)
	{
		this.transmitTimestamp = transmitTimestamp;
		this.send = send;
		this.webSocketFrame = webSocketFrame;
	}

	public RecordedWebSocketFrame(JsonObject o)
	{
		this(o.getLong("transmitTimestamp", 0), o.getBoolean("send", false),
				new Frame(o.getBoolean("isFin", true), o.getInt("opcode", 0), Base64.getDecoder().decode(o.getString("payloadB64", ""))));
	}

	public long getTransmitTimestamp()
	{
		return(transmitTimestamp);
	}

	public boolean isSend()
	{
		return(send);
	}

	public Frame getWebSocketFrame()
	{
		return(webSocketFrame);
	}

	public JsonObject toJsonObject()
	{
		JsonObject o = new JsonObject();
		o.add("transmitTimestamp", transmitTimestamp);
		o.add("send", send);
		o.add("opcode", webSocketFrame.getOpcode());
		o.add("isFin", webSocketFrame.isFin());
		// Base64 keeps binary payloads intact inside the JSON text.
		o.add("payloadB64", Base64.getEncoder().encodeToString(webSocketFrame.getPayload()));
		return(o);
	}
}
