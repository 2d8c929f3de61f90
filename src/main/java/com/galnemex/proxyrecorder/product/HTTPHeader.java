package com.galnemex.proxyrecorder.product;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The start line and the fields of an HTTP request or response header.
 */
public abstract class HTTPHeader
{
	private final String firstLine;
	private final List<String[]> fields = new ArrayList<String[]>();

	/**
	 * Parses header text as read by readHeaderText(): the start line, then "Name: value" lines.
	 */
	protected HTTPHeader(String headerText)
	{
		String[] lines = headerText.split("\r\n");
		firstLine = lines[0];
		for (int x = 1; x < lines.length; ++x)
		{
			int colonIndex = lines[x].indexOf(':');
			if (colonIndex > 0)
			{
				fields.add(new String[] { lines[x].substring(0, colonIndex).trim(), lines[x].substring(colonIndex + 1).trim() });
			}
		}
	}

	/**
	 * Reads up to the empty line that ends a header; null when the stream ends before the header
	 * starts. Empty lines before the start line are skipped.
	 */
	protected static String readHeaderText(InputStream in) throws IOException
	{
		String line;
		do
		{
			line = readLine(in);
			if (line == null)
			{
				return(null);
			}
		} while (line.length() == 0);

		StringBuilder sb = new StringBuilder();
		while (line.length() > 0)
		{
			sb.append(line).append("\r\n");
			line = readLine(in);
			if (line == null)
			{
				throw new EOFException("HTTP header incomplete");
			}
		}
		return(sb.toString());
	}

	/**
	 * One line without its CR LF, ISO-8859-1; null at the end of the stream.
	 */
	public static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n')
		{
			if (b == -1)
			{
				if (line.size() == 0)
				{
					return(null);
				}
				throw new EOFException("Line incomplete");
			}
			line.write(b);
		}
		String s = line.toString(StandardCharsets.ISO_8859_1);
		return(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
	}

	protected String getFirstLine()
	{
		return(firstLine);
	}

	public synchronized String getHeaderField(String name)
	{
		for (String[] field : fields)
		{
			if (field[0].equalsIgnoreCase(name))
			{
				return(field[1]);
			}
		}
		return(null);
	}

	public synchronized void removeHeaderField(String name)
	{
		fields.removeIf(field -> field[0].equalsIgnoreCase(name));
	}

	/**
	 * True when the field holds the token, e.g. "close" in "Connection: keep-alive, close".
	 */
	public boolean headerFieldContainsToken(String name, String token)
	{
		String value = getHeaderField(name);
		if (value == null)
		{
			return(false);
		}
		for (String s : value.split(","))
		{
			if (s.trim().equalsIgnoreCase(token))
			{
				return(true);
			}
		}
		return(false);
	}

	/**
	 * -1 when there is no valid Content-Length field.
	 */
	public long getContentLength()
	{
		try
		{
			return(Long.parseLong(getHeaderField("Content-Length")));
		}
		catch (NumberFormatException e)
		{
			return(-1);
		}
	}

	public boolean isChunked()
	{
		return(headerFieldContainsToken("Transfer-Encoding", "chunked"));
	}

	public String getContentTypeMimeType()
	{
		String contentType = getHeaderField("Content-Type");
		if (contentType == null)
		{
			return(null);
		}
		return(contentType.split(";")[0].trim());
	}

	public String getContentTypeCharset()
	{
		String contentType = getHeaderField("Content-Type");
		if (contentType == null)
		{
			return(null);
		}
		for (String parameter : contentType.split(";"))
		{
			String[] nameValue = parameter.trim().split("=", 2);
			if (nameValue.length == 2 && nameValue[0].trim().equalsIgnoreCase("charset"))
			{
				return(nameValue[1].trim().replace("\"", ""));
			}
		}
		return(null);
	}

	/**
	 * The header as sent: start line, fields, empty line.
	 */
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder(getStartLine()).append("\r\n");
		for (String[] field : fields)
		{
			sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
		}
		return(sb.append("\r\n").toString());
	}

	public byte[] toBytes()
	{
		return(toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * The start line as it is sent now (a request line may have been rewritten).
	 */
	protected String getStartLine()
	{
		return(firstLine);
	}
}
