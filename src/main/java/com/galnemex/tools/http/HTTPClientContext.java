package com.galnemex.tools.http;

/**
 * Settings and state shared by the requests of one HTTP client.
 */
public class HTTPClientContext {

   private final long httpProcessingTimeoutMillis;
   private final HTTPCookieHandler cookieHandler = new HTTPCookieHandler();

   public HTTPClientContext(long httpProcessingTimeoutMillis) {
      this.httpProcessingTimeoutMillis = httpProcessingTimeoutMillis;
   }

   public long getHttpProcessingTimeoutMillis() {
      return this.httpProcessingTimeoutMillis;
   }

   public HTTPCookieHandler getCookieHandler() {
      return this.cookieHandler;
   }
}
