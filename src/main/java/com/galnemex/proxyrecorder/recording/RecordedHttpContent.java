/*
 * Collects the bytes of one HTTP body as they are relayed and turns them back into readable
 * content. The header given at construction fixes whether the body is chunked and which
 * Content-Encoding it has. addTransmittedBytes() then counts and stores each piece,
 * setTransmitCompleted() marks the end, and getContent() decodes the stored bytes. Once the stored
 * total would pass 20 MiB, the buffer is dropped for good while the byte count keeps growing. All
 * mutable state is guarded by the instance lock, so the relaying thread and readers can share one
 * object.
 */
package com.galnemex.proxyrecorder.recording;

import com.eclipsesource.json.JsonObject;
import com.galnemex.proxyrecorder.product.HTTPHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The body of a request or response, recorded as transmitted (chunk framing and compression
 * included) up to a size limit; getContent() undoes chunking and gzip/deflate.
 */
public abstract class RecordedHttpContent
{
	public static final int MAX_RECORDED_CONTENT_SIZE = 20 * 1024 * 1024;

	private final boolean chunked;
	private final String contentEncoding;
	private final ByteArrayOutputStream recordedContent = new ByteArrayOutputStream();
	private long numTransmittedBytes = 0;
	private boolean recordedContentTooLarge = false;
	private boolean transmitInProgress = true;

	protected RecordedHttpContent(HTTPHeader header)
	{
		chunked = header.isChunked();
		contentEncoding = header.getHeaderField("Content-Encoding");
	}

	protected RecordedHttpContent(HTTPHeader header, JsonObject o)
	{
		this(header);
		// Restores the output of toJsonObject(). A missing transmitInProgress counts as finished,
		// unlike a fresh object, and a missing rawContentB64 leaves the buffer empty.
		numTransmittedBytes = o.getLong("numTransmittedBytes", 0);
		recordedContentTooLarge = o.getBoolean("recordedContentTooLarge", false);
		transmitInProgress = o.getBoolean("transmitInProgress", false);
		recordedContent.writeBytes(Base64.getDecoder().decode(o.getString("rawContentB64", "")));
	}

	public synchronized void addTransmittedBytes(byte[] data, int offset, int length)
	{
		numTransmittedBytes += length;
		// The limit is checked before writing, so it is never exceeded. With 10 bytes under 20 MiB
		// stored, a 20-byte piece sets the flag and clears the buffer, and later pieces are only
		// counted.
		if (recordedContentTooLarge == false && recordedContent.size() + length > MAX_RECORDED_CONTENT_SIZE)
		{
			recordedContentTooLarge = true;
			recordedContent.reset();
		}
		if (recordedContentTooLarge == false)
		{
			recordedContent.write(data, offset, length);
		}
	}

	public synchronized void setTransmitCompleted()
	{
		transmitInProgress = false;
	}

	public synchronized long getNumTransmittedBytes()
	{
		return(numTransmittedBytes);
	}

	public synchronized boolean isTransmitInProgress()
	{
		return(transmitInProgress);
	}

	public synchronized boolean isRecordedContentTooLarge()
	{
		return(recordedContentTooLarge);
	}

	/**
	 * The content with chunking and gzip/deflate undone.
	 */
	public synchronized byte[] getContent() throws IOException
	{
		if (recordedContentTooLarge)
		{
			throw new IOException("Recorded content too large");
		}
		byte[] data = recordedContent.toByteArray();
		if (chunked)
		{
			// Chunk framing is removed before decompression because the chunks carry the
			// compressed stream.
			data = dechunk(data);
		}
		if (contentEncoding != null && (contentEncoding.equalsIgnoreCase("gzip") || contentEncoding.equalsIgnoreCase("x-gzip")))
		{
			data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
		}
		else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate"))
		{
			data = new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
		}
		return(data);
	}

	private static byte[] dechunk(byte[] data) throws IOException
	{
		InputStream in = new ByteArrayInputStream(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String line;
		while ((line = HTTPHeader.readLine(in)) != null)
		{
			// The size line is hex, with optional extensions after ';', so "1a;x=y" gives 26. A
			// size of 0 marks the last chunk, and any trailers after it are ignored.
			long size = Long.parseLong(line.split(";")[0].trim(), 16);
			if (size == 0)
			{
				break;
			}
			out.write(in.readNBytes((int) size));
			HTTPHeader.readLine(in);
		}
		return(out.toByteArray());
	}

	public synchronized JsonObject toJsonObject(boolean includeContent)
	{
		JsonObject o = new JsonObject();
		o.add("numTransmittedBytes", numTransmittedBytes);
		o.add("recordedContentTooLarge", recordedContentTooLarge);
		o.add("transmitInProgress", transmitInProgress);
		if (includeContent)
		{
			o.add("rawContentB64", Base64.getEncoder().encodeToString(recordedContent.toByteArray()));
		}
		return(o);
	}
}
