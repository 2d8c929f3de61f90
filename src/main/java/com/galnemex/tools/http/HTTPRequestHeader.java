/*
 * Builds the request line and header fields of an HTTP/1.1 request and turns them into ISO-8859-1
 * bytes ending with an empty line. Fields keep their insertion order and are matched by name
 * ignoring case, with Host first, taken from the URL. The bytes are rebuilt for every send, size
 * query and JSON view, so field or URL changes made in between appear in the next output.
 */
package com.galnemex.tools.http;

import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.ParseURL;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The request line and header fields of an HTTP request.
 */
public class HTTPRequestHeader {

   private final String httpRequestMethod;
   private ParseURL parseURL;
   private final List<String[]> headerFieldList = new ArrayList<>();

   public HTTPRequestHeader(String httpRequestMethod, ParseURL parseURL) {
      this.httpRequestMethod = httpRequestMethod.toUpperCase();
      this.parseURL = parseURL;
      // The port is left out of Host only when it is the scheme's default: 80 for a scheme not
      // ending in s, 443 for one that does; e.g. https on port 8443 gives host:8443.
      boolean defaultPort = (parseURL.getPort() == 80 && !parseURL.getProtocol().endsWith("s")) || (parseURL.getPort() == 443 && parseURL.getProtocol().endsWith("s"));
      addOrReplaceHeaderField("Host", defaultPort ? parseURL.getHost() : parseURL.getHost() + ":" + parseURL.getPort());
   }

   public void addOrReplaceHeaderField(String name, String value) {
      for( String[] headerField : this.headerFieldList ) {
         // Only the first field with a matching name is changed, in place, so it keeps its
         // position in the output.
         if( headerField[0].equalsIgnoreCase(name) ) {
            headerField[1] = value;
            return;
         }
      }
      this.headerFieldList.add(new String[] { name, value });
   }

   public void removeHeaderField(String name) {
      this.headerFieldList.removeIf(headerField -> headerField[0].equalsIgnoreCase(name));
   }

   public void replaceParseUrl(ParseURL parseURL) {
      // Changes only the path in the request line; the Host field keeps the value set in the
      // constructor unless it is replaced too.
      this.parseURL = parseURL;
   }

   private byte[] toBytes() {
      StringBuilder header = new StringBuilder(this.httpRequestMethod + " " + this.parseURL.getRawPath() + " HTTP/1.1\r\n");
      for( String[] headerField : this.headerFieldList ) {
         header.append(headerField[0]).append(": ").append(headerField[1]).append("\r\n");
      }
      // Characters outside ISO-8859-1 become '?' in the bytes.
      return header.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
   }

   public void send(OutputStream outputStream) throws IOException {
      outputStream.write(toBytes());
      outputStream.flush();
   }

   // Get the size of the header in bytes
   public long getHeaderSize() {
      return toBytes().length;
   }

   public JsonObject toJsonObject() {
      JsonObject o = new JsonObject();
      o.add("requestLine", this.httpRequestMethod + " " + this.parseURL.getRawPath() + " HTTP/1.1");
      JsonObject headerFields = new JsonObject();
      for( String[] headerField : this.headerFieldList ) {
         headerFields.add(headerField[0], headerField[1]);
      }
      o.add("headerFields", headerFields);
      return o;
   }
}
