/*
 * Exercises HTTPRequest: the first test checks header building, content headers and how replaceUrl
 * recomputes Host and Cookie from the context's stored cookies; the second sends a request over a
 * loopback socket pair and compares the bytes received with getTotalRequestSize.
 */
package com.galnemex.tools.http;

import static org.junit.jupiter.api.Assertions.*;

import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.ParseURL;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HTTPRequestTest {

   /**
    * Reads headers through the request's JSON view, so assertions check what toJsonObject reports.
    */
   private static JsonObject headerFields(HTTPRequest request) {
      return request.toJsonObject().get("httpRequestHeader").asObject().get("headerFields").asObject();
   }

   @Test
   void buildsSetsContentAndReplacesUrlWithHostAndCookieRules() throws Exception {
      HTTPClientContext context = new HTTPClientContext(30000);
      // This cookie is limited to path /cart on shop.example.com; the second belongs to another
      // host and is expected in no Cookie header below.
      context.getCookieHandler().storeCookie(new ParseURL("https://shop.example.com/"), "sid=1; Path=/cart");
      context.getCookieHandler().storeCookie(new ParseURL("http://other.example.com/"), "other=2");
      HTTPRequest request = new HTTPRequest(context, "post", "http://www.example.com/a?b=1");
      assertEquals("www.example.com", headerFields(request).getString("Host", null));
      assertEquals("POST /a?b=1 HTTP/1.1", request.toJsonObject().get("httpRequestHeader").asObject().getString("requestLine", null));

      request.setHttpRequestContent(new HTTPRequestContent("hello".getBytes()), "text/plain");
      assertEquals("5", headerFields(request).getString("Content-Length", null));
      assertEquals("text/plain", headerFields(request).getString("Content-Type", null));

      // A non-default port stays in Host, and /cart/1 lies under the cookie path /cart, so sid is
      // sent.
      request.replaceUrl("https://shop.example.com:8443/cart/1");
      assertEquals("shop.example.com:8443", headerFields(request).getString("Host", null));
      assertEquals("sid=1", headerFields(request).getString("Cookie", null));
      // With the default https port Host drops the port, and /other no longer matches /cart, so
      // the Cookie header is removed rather than left stale.
      request.replaceUrl("https://shop.example.com/other");
      assertEquals("shop.example.com", headerFields(request).getString("Host", null));
      assertNull(headerFields(request).get("Cookie"));

      JsonObject json = request.toJsonObject();
      assertEquals(443, json.getInt("port", 0));
      assertEquals("/other", json.getString("rawPath", null));
      assertTrue(json.getBoolean("hasHttpRequestContent", false));
      assertEquals(5, json.get("httpRequestContent").asObject().getInt("contentSize", 0));
      // An ftp scheme is rejected with MalformedURLException.
      assertThrows(MalformedURLException.class, () -> request.replaceUrl("ftp://shop.example.com/"));
   }

   @Test
   void totalRequestSizeEqualsTheBytesSent() throws Exception {
      HTTPRequest request = new HTTPRequest(new HTTPClientContext(30000), "PUT", "http://127.0.0.1:8080/x");
      request.setHttpRequestContent(new HTTPRequestContent("{\"a\":1}".getBytes()), "application/json");
      // Port 0 lets the system pick a free port; the client can connect before accept because the
      // listening socket queues the connection.
      try (ServerSocket serverSocket = new ServerSocket(0);
            Socket client = new Socket("127.0.0.1", serverSocket.getLocalPort());
            Socket server = serverSocket.accept()) {
         request.setHTTPConnection(new HTTPConnection(client));
         request.send();
         // Half-closing the client output ends the server's stream, so transferTo returns after
         // exactly the bytes send wrote.
         client.shutdownOutput();
         InputStream in = server.getInputStream();
         ByteArrayOutputStream received = new ByteArrayOutputStream();
         in.transferTo(received);
         assertEquals(request.getTotalRequestSize(), received.size());
         // ISO-8859-1 maps each byte to one char, so the text checks see the raw bytes; the body
         // follows the blank line with nothing after it.
         String text = received.toString(StandardCharsets.ISO_8859_1);
         assertTrue(text.startsWith("PUT /x HTTP/1.1\r\nHost: 127.0.0.1:8080\r\n"));
         assertTrue(text.endsWith("\r\n\r\n{\"a\":1}"));
      }
   }
}
