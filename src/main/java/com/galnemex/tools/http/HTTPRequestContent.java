/*
 * Holds a request body as a byte array, writes it to a stream and reports its size, also as a JSON
 * summary that carries only the size, never the bytes.
 */
package com.galnemex.tools.http;

import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The content (body) of an HTTP request.
 */
public class HTTPRequestContent {

   private final byte[] content;

   public HTTPRequestContent(byte[] content) {
      this.content = content;
   }

   public long getContentSize() {
      return this.content.length;
   }

   public void send(OutputStream outputStream) throws IOException {
      // The flush sends the body through a buffering stream right away instead of waiting for the
      // buffer to fill.
      outputStream.write(this.content);
      outputStream.flush();
   }

   public JsonObject toJsonObject() {
      JsonObject o = new JsonObject();
      o.add("contentSize", this.content.length);
      return o;
   }
}
