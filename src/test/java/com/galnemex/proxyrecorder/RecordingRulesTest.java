/*
 * Builds recorded sessions in one ProxyRecorderContext and checks the rules they keep. These rules
 * cover where page breaks land and what removing one takes with it, whether the JSON form survives
 * a round trip, and how text search filters its hits. The url helper drives a URL element through
 * the call order of a proxied exchange: start the element, add request bytes, mark them complete,
 * set the response header, add response bytes, mark them complete. The ids helper reads the
 * session order back. JUnit's default per-method lifecycle gives each test its own instance, and
 * so its own context.
 */
package com.galnemex.proxyrecorder;

import static org.junit.jupiter.api.Assertions.*;

import com.belrora.qahttpd.websocket.Frame;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.Json;
import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.galnemex.proxyrecorder.product.HTTPRequestHeader;
import com.galnemex.proxyrecorder.product.HTTPResponseHeader;
import com.galnemex.proxyrecorder.recording.*;
import com.galnemex.proxyrecorder.search.SearchTextInRecording;
import com.galnemex.proxyrecorder.search.SearchTextInRecordingResult;
import com.galnemex.tools.logging.StdoutLogAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Page breaks, the JSON form and search, on sessions built through ProxyRecorderContext.
 */
class RecordingRulesTest
{
	/**
	 * Shared by the helpers and the test body. Because each test gets a fresh instance, sessions
	 * don't carry over between tests.
	 */
	final ProxyRecorderContext ctx = new ProxyRecorderContext(new StdoutLogAdapter(), null, null);

	RecordedUrlElement url(String requestHeader, String requestContent, String responseHeader, byte[] responseContent)
	{
		// Recording is turned on before every element is started, and no test body turns it off
		// again.
		ctx.setRecordingState(true);
		RecordedUrlElement e = ctx.startRecordingUrlElement("http", "example.test", 80, new HTTPRequestHeader(requestHeader));
		byte[] req = requestContent.getBytes(StandardCharsets.UTF_8);
		// The request bytes are added in one piece and marked complete before the response header
		// is set. An empty string gives a zero-length request body.
		e.getHttpRequestContent().addTransmittedBytes(req, 0, req.length);
		e.getHttpRequestContent().setTransmitCompleted();
		e.setHttpResponseHeader(new HTTPResponseHeader(responseHeader));
		// An empty array records a response with no body, as the 204 cases use.
		e.getHttpResponseContent().addTransmittedBytes(responseContent, 0, responseContent.length);
		e.getHttpResponseContent().setTransmitCompleted();
		return e;
	}

	List<Long> ids()
	{
		// Element ids in session order, so tests can check both which elements exist and where
		// inserted ones sit.
		return ctx.getRecordedSession().getElementList().stream().map(AbstractRecordedElement::getElementId).collect(Collectors.toList());
	}

	@Test
	void pageBreaksAreInsertedAndDeleted()
	{
		// The two-argument form appends at the end of the session, so here it becomes the first
		// element.
		long p1 = ctx.addRecordedPageBreak("Start", 0).getElementId();
		long u1 = url("GET /1 HTTP/1.1\r\n", "", "HTTP/1.1 204 No Content\r\n", new byte[0]).getElementId();
		long u2 = url("GET /2 HTTP/1.1\r\n", "", "HTTP/1.1 204 No Content\r\n", new byte[0]).getElementId();
		// Both are placed relative to u2. "before" puts p2 between u1 and u2, and "after" puts p3
		// right after u2, giving p1, u1, p2, u2, p3.
		long p2 = ctx.addRecordedPageBreak("Second", 5, "before", u2, false).getElementId();
		long p3 = ctx.addRecordedPageBreak("Third", 0, "after", u2, false).getElementId();
		assertEquals(List.of(p1, u1, p2, u2, p3), ids());

		// Rejected inputs: an unknown position word, an id not in the session, a negative user
		// delay, removing a URL element through the page-break call, and an unknown id. The
		// unchanged list afterwards shows none of them touched the session.
		assertThrows(IllegalArgumentException.class, () -> ctx.addRecordedPageBreak("x", 0, "inside", u1, false));
		assertThrows(IllegalArgumentException.class, () -> ctx.addRecordedPageBreak("x", 0, "after", 999, false));
		assertThrows(IllegalArgumentException.class, () -> ((RecordedPageBreakElement) ctx.getRecordedElement(p2)).setUsersDelayMillis(-1));
		assertThrows(IllegalArgumentException.class, () -> ctx.removeRecordedPageBreakElement(u1, false));
		assertThrows(IllegalArgumentException.class, () -> ctx.removeRecordedPageBreakElement(999, false));
		assertEquals(List.of(p1, u1, p2, u2, p3), ids());

		// With the flag set, removing p2 also drops u2, the URL element between it and p3. With
		// the flag clear, as for p1 below, only the page break goes.
		ctx.removeRecordedPageBreakElement(p2, true);
		assertEquals(List.of(p1, u1, p3), ids());
		ctx.removeRecordedPageBreakElement(p1, false);
		assertEquals(List.of(u1, p3), ids());
		assertNull(ctx.getRecordedElement(p1));
	}

	@Test
	void jsonRoundTripGivesTheSameJson() throws Exception
	{
		// The response body is gzip data wrapped in one HTTP chunk: the hex length line, the
		// bytes, CRLF, then the zero-length last chunk. This matches the Transfer-Encoding and
		// Content-Encoding headers given below.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz))
		{
			out.write("chunked gzip body".getBytes());
		}
		ByteArrayOutputStream chunked = new ByteArrayOutputStream();
		chunked.write((Integer.toHexString(gz.size()) + "\r\n").getBytes());
		chunked.write(gz.toByteArray());
		chunked.write("\r\n0\r\n\r\n".getBytes());
		// The page break comes first, so the URL element sits at index 1 of the loaded list.
		ctx.addRecordedPageBreak("Start", 250);
		RecordedUrlElement e = url("POST /a HTTP/1.1\r\nHost: example.test\r\n", "a=1",
				"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Encoding: gzip\r\n", chunked.toByteArray());
		e.setRecordedWebSocketClientContext(new RecordedWebSocketClientContext(1234));
		e.addRecordedWebSocketFrame(new RecordedWebSocketFrame(1300, true, new Frame(true, Frame.OPCODE_TEXT, "hi".getBytes())));

		JsonObject json = ctx.getRecordedSession().toJsonObject();
		// The session is reloaded from the JSON text rather than the object, so both writing and
		// parsing are covered.
		RecordedSession loaded = new RecordedSession(Json.parse(json.toString()).asObject());
		assertEquals(json, loaded.toJsonObject());
		// With the three flags false, the raw content field is left out of the output.
		assertFalse(ctx.getRecordedSession().toJsonObject(false, false, false).toString().contains("rawContentB64"));

		RecordedUrlElement le = (RecordedUrlElement) loaded.getElementList().get(1);
		// The loaded element returns the body de-chunked and gunzipped, while the raw length still
		// counts every byte of the chunked form.
		assertEquals("chunked gzip body", new String(le.getHttpResponseContent().getContent()));
		assertEquals(chunked.size(), le.getHttpResponseContent().getRawResponseContentLength());

		ProxyRecorderContext other = new ProxyRecorderContext(new StdoutLogAdapter(), null, null);
		other.loadRecordedSession(loaded);
		// A context that loads a session numbers new elements from one above the highest loaded
		// id, here the URL element's id.
		assertEquals(e.getElementId() + 1, other.addRecordedPageBreak("Next", 0).getElementId());
	}

	/**
	 * Switches on all five search places and returns each hit as "elementId:place", read from the
	 * result's JSON form, in the order the search yields them.
	 */
	List<String> search(String text, boolean ignoreCase, boolean encoded, Set<Long> exclude) throws Exception
	{
		SearchTextInRecording s = new SearchTextInRecording(ctx.getRecordedSession(), text);
		s.setExcludeRecordedElementIdSet(new HashSet<>(exclude));
		s.setIgnoreCase(ignoreCase);
		s.setSearchEncodeDecodeText(encoded);
		s.setSearchInHttpRequestHeader(true);
		s.setSearchInHttpRequestContent(true);
		s.setSearchInHttpResponseHeader(true);
		s.setSearchInHttpResponseContent(true);
		s.setSearchInWebSocketFrames(true);
		List<String> found = new ArrayList<>();
		for (SearchTextInRecordingResult r : s.performSearch())
		{
			JsonObject o = r.toJsonObject();
			found.add(o.getLong("elementId", -1) + ":" + o.getString("place", ""));
		}
		return found;
	}

	@Test
	void searchHonoursCaseExclusionsEncodingAndLimit() throws Exception
	{
		// The phrase appears in four forms: a lowercase request body (u1), the form-encoded
		// "Hello+World" in a request line (u2), an exact response body (u3) and an exact text
		// WebSocket frame (u4).
		long u1 = url("GET /1 HTTP/1.1\r\n", "say hello world", "HTTP/1.1 204 No Content\r\n", new byte[0]).getElementId();
		long u2 = url("GET /2?q=Hello+World HTTP/1.1\r\n", "", "HTTP/1.1 204 No Content\r\n", new byte[0]).getElementId();
		long u3 = url("GET /3 HTTP/1.1\r\n", "", "HTTP/1.1 200 OK\r\n", "Hello World".getBytes()).getElementId();
		RecordedUrlElement ws = url("GET /4 HTTP/1.1\r\n", "", "HTTP/1.1 101 Switching Protocols\r\n", new byte[0]);
		ws.addRecordedWebSocketFrame(new RecordedWebSocketFrame(1, false, new Frame(true, Frame.OPCODE_TEXT, "Hello World".getBytes())));
		long u4 = ws.getElementId();

		// A case-sensitive plain search finds only the exact forms. Excluding u3 drops its hit,
		// ignoring case adds u1's lowercase body, and encoded search adds u2's plus-encoded
		// request header.
		assertEquals(List.of(u3 + ":httpResponseContent", u4 + ":webSocketFrame"), search("Hello World", false, false, Set.of()));
		assertEquals(List.of(u4 + ":webSocketFrame"), search("Hello World", false, false, Set.of(u3)));
		assertEquals(List.of(u1 + ":httpRequestContent", u4 + ":webSocketFrame"), search("hello WORLD", true, false, Set.of(u3)));
		assertEquals(List.of(u2 + ":httpRequestHeader", u4 + ":webSocketFrame"), search("Hello World", false, true, Set.of(u3)));

		// ws already holds one matching frame, and the loop adds as many more as the limit. That
		// makes the limit plus one hits, so the result must be cut at the limit.
		SearchTextInRecording limited = new SearchTextInRecording(ctx.getRecordedSession(), "Hello");
		for (int i = 0; i < limited.getLimitMaxResults(); i++)
		{
			ws.addRecordedWebSocketFrame(new RecordedWebSocketFrame(2, true, new Frame(true, Frame.OPCODE_TEXT, "Hello".getBytes())));
		}
		limited.setSearchInWebSocketFrames(true);
		assertEquals(limited.getLimitMaxResults(), limited.performSearch().size());
	}
}
