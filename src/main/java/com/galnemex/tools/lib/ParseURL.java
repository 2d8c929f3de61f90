/*
 * Parses a URL with java.net.URI and keeps the lower-cased scheme, the host as written, the port
 * with the scheme's default filled in, and the raw path joined with the raw query. Only http,
 * https, ws and wss pass, and every failure surfaces as MalformedURLException.
 */
package com.galnemex.tools.lib;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A parsed http, https, ws or wss URL with its effective port.
 */
public class ParseURL {

   private final String protocol;
   private final String host;
   private final int port;
   private final String rawPath;

   public ParseURL(String url) throws MalformedURLException {
      URI uri;
      try {
         uri = new URI(url);
      }
      catch( URISyntaxException e ) {
         throw new MalformedURLException(e.getMessage());
      }
      if( uri.getScheme() == null || uri.getHost() == null ) {
         throw new MalformedURLException("Invalid URL: " + url);
      }
      this.protocol = uri.getScheme().toLowerCase();
      this.host = uri.getHost();
      int defaultPort;
      switch( this.protocol ) {
         case "http":
         case "ws":
            defaultPort = 80;
            break;
         case "https":
         case "wss":
            defaultPort = 443;
            break;
         default:
            throw new MalformedURLException("Unsupported protocol: " + url);
      }
      this.port = (uri.getPort() == -1) ? defaultPort : uri.getPort();
      String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
      this.rawPath = (uri.getRawQuery() == null) ? path : path + "?" + uri.getRawQuery();
   }

   public String getProtocol() {
      return this.protocol;
   }

   public String getHost() {
      return this.host;
   }

   public int getPort() {
      return this.port;
   }

   // The raw path with its query
   public String getRawPath() {
      return this.rawPath;
   }
}
