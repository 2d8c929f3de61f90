package com.galnemex.tools.http;

import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.ParseURL;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One HTTP request: header, optional content, process state, and retry and send statistics.
 */
public class HTTPRequest {

   /**
    * Values 0 to 4 have names in internalProcessStateToString; any other value shows as "???".
    */
   static final int  STATE_INITIALIZING = 0;
   static final int  STATE_PENDING = 1;
   static final int  STATE_PROCESSING = 2;
   static final int  STATE_COMPLETED = 3;
   static final int  STATE_FAILED = 4;

   // Request id generator
   private static volatile AtomicLong requestIdCounter = new AtomicLong();

   private HTTPClientContext httpClientContext;
   private final long requestId;
   private int internalProcessState;
   private String processingThreadName;
   private Object context;
   private final String httpRequestMethod;
   private String url;
   private ParseURL parseURL;
   private HTTPRequestHeader httpRequestHeader;
   private HTTPRequestContent httpRequestContent;
   private long requestInitializeTimestamp;        // Time in ms since January 1 1970 GMT
   private long requestStartProcessingTimestamp;   // Time in ms since January 1 1970 GMT
   private long requestSpecificProcessingTimeoutMillis; // Overrides the HTTPClientContext.httpProcessingTimeoutMillis value
   private HTTPConnection httpConnection;
   private Exception errorException;

   // Send data statistics
   private int numberOfRetries;        // Actual number of request retries
   private long startRetryTimestamp;   // Start of last retry in ms since January 1 1970 GMT
   private long startSendTimestamp;    // Start of the sending operation in ms since January 1 1970 GMT
   private long sendTimeMillis;        // Request time in ms
   private long endSendTimestamp;      // End of the sending operation in ms since January 1 1970 GMT

   //
   // Constructors
   //

   // Constructor using a URL string
   public HTTPRequest(HTTPClientContext httpClientContext, String httpRequestMethod, String url) throws MalformedURLException {
      // -1 means "not yet set" for the timestamps, the send time and the retry count.
      this.httpRequestContent = null;
      this.requestInitializeTimestamp = -1L;
      this.requestStartProcessingTimestamp = -1L;
      this.httpConnection = null;
      this.errorException = null;
      this.numberOfRetries = -1;
      this.startRetryTimestamp = -1L;
      this.startSendTimestamp = -1L;
      this.sendTimeMillis = -1L;
      this.endSendTimestamp = -1L;

      this.internalProcessState = STATE_INITIALIZING;
      this.processingThreadName = null;
      this.context = null;
      this.httpClientContext = httpClientContext;
      this.requestId = HTTPRequest.requestIdCounter.incrementAndGet();
      // Stored upper-cased, e.g. "post" becomes "POST".
      this.httpRequestMethod = httpRequestMethod.toUpperCase();
      this.url = url;
      // The id is already taken above, so a malformed URL still uses up an id and leaves a gap.
      this.parseURL = new ParseURL(url);
      this.httpRequestHeader = new HTTPRequestHeader(httpRequestMethod, this.parseURL);
      this.requestInitializeTimestamp = System.currentTimeMillis();
      // Starts with the client-wide timeout; the setter only allows values of 0 or more.
      this.requestSpecificProcessingTimeoutMillis = httpClientContext.getHttpProcessingTimeoutMillis();
   }

   // Get the unique ID number of this HTTP Request
   public long getId() {
      return this.requestId;
   }

   // Set the thread name that is currently processing this request
   public void setProcessingThreadName(String processingThreadName) {
      this.processingThreadName = processingThreadName;
   }

   // Get the name of the thread that is currently processing this request
   public String getProcessingThreadName() {
      return this.processingThreadName;
   }

   // Set any context object
   public void setContext(Object context) {
      this.context = context;
   }

   // Get the context object
   public Object getContext() {
      return this.context;
   }

   // Set the content. If the contentType is not null, it overrides the content type found in the http request header.
   public void setHttpRequestContent(HTTPRequestContent httpRequestContent, String contentType) {
      this.httpRequestContent = httpRequestContent;
      // Content-Length always follows the content, so the content must not be null; a null
      // contentType keeps the existing Content-Type.
      this.httpRequestHeader.addOrReplaceHeaderField("Content-Length", "" + httpRequestContent.getContentSize());
      if( contentType != null ) {
         this.httpRequestHeader.addOrReplaceHeaderField("Content-Type", contentType);
      }
   }

   // Does this request have content?
   public boolean hasHttpRequestContent() {
      return ((this.httpRequestContent != null) ? true : false);
   }

   // Get the content
   public HTTPRequestContent getHttpRequestContent() {
      return this.httpRequestContent;
   }

   // Get the request initialization timestamp
   public long getRequestInitializeTimestamp() {
      return this.requestInitializeTimestamp;
   }

   // Set the request start processing timestamp
   void setRequestStartProcessingTimestamp(long unixTimestamp) {
      this.requestStartProcessingTimestamp = unixTimestamp;
   }

   // Get the request start processing timestamp
   public long getRequestStartProcessingTimestamp() {
      return this.requestStartProcessingTimestamp;
   }

   // Get the timeout specific for this request. If zero or greater, the timeout overrides the global timeout value (=HTTPClientContext.httpProcessingTimeoutMillis).
   public long getRequestSpecificProcessingTimeoutMillis() {
      return this.requestSpecificProcessingTimeoutMillis;
   }

   // Set the timeout specific for this request. If zero or greater, the timeout overrides the global timeout value (=HTTPClientContext.httpProcessingTimeoutMillis).
   public void setRequestSpecificProcessingTimeoutMillis(long requestSpecificProcessingTimeoutMillis) {
      // Negative values are rejected; 0 is allowed.
      if( requestSpecificProcessingTimeoutMillis < 0L ) {
         throw new IllegalArgumentException("Invalid value for requestSpecificProcessingTimeoutMillis: " + requestSpecificProcessingTimeoutMillis);
      }
      this.requestSpecificProcessingTimeoutMillis = requestSpecificProcessingTimeoutMillis;
   }

   //
   // Methods for internal use by HTTPConnection calling methods of this class
   //

   // Set the number of retries
   void setNumberOfRetries(int numberOfRetries) {
      this.numberOfRetries = numberOfRetries;
   }

   // Get the number of retries, or -1 if no retries have been executed
   public int getNumberOfRetries() {
      return this.numberOfRetries;
   }

   // Set the start timestamp of the last retry
   void setStartRetryTimestamp(long startRetryTimestamp) {
      this.startRetryTimestamp = startRetryTimestamp;
   }

   // Get the start timestamp of the last retry, returns -1 if no retries have been executed.
   public long getStartRetryTimestamp() {
      return this.startRetryTimestamp;
   }

   // Set an HTTP connection
   void setHTTPConnection(HTTPConnection httpConnection) {
      this.httpConnection = httpConnection;
   }

   // Get the HTTP connection
   HTTPConnection getHTTPConnection() {
      return this.httpConnection;
   }

   // Clear error (normally done after a retry)
   void clearErrorException() {
      this.errorException = null;
   }

   // Has this request an error?
   public boolean hasErrorException() {
      return ((this.errorException != null) ? true : false);
   }

   // Register an error
   void setErrorException(Exception errorException) {
      this.errorException = errorException;
   }

   // Get the error
   public Exception getErrorException() {
      return this.errorException;
   }

   // Send request header and content to the HTTP server using the HTTP connection
   void send() throws IOException {
      this.startSendTimestamp = System.currentTimeMillis();
      long startSendNano = System.nanoTime();
      this.httpRequestHeader.send(this.httpConnection.getBufferedOutputStream());
      if( this.httpRequestContent != null ) {
         this.httpRequestContent.send(this.httpConnection.getBufferedOutputStream());
      }
      // nanoTime measures the duration, so changes to the wall clock do not affect it; integer
      // division truncates, e.g. 1.9 ms gives 1.
      this.sendTimeMillis = (System.nanoTime() - startSendNano) / 1000000L;
      // Derived, not measured: start 1000 with a send time of 25 gives an end of 1025.
      this.endSendTimestamp = this.startSendTimestamp + this.sendTimeMillis;
   }

   // Get the total size of the request in number of bytes.
   public long getTotalRequestSize() {
      // Header bytes plus any content, e.g. 200 + 1024 = 1224.
      long totalRequestSize = this.httpRequestHeader.getHeaderSize();
      if( this.httpRequestContent != null ) {
         totalRequestSize += this.httpRequestContent.getContentSize();
      }
      return totalRequestSize;
   }

   // Get the start timestamp of the sending (in ms since January 1 1970 GMT)
   public long getStartSendTimestamp() {
      return this.startSendTimestamp;
   }

   // Get the sending time in ms
   public long getSendTimeMillis() {
      return this.sendTimeMillis;
   }

   // Get the end timestamp of the sending (in ms since January 1 1970 GMT)
   public long getEndSendTimestamp() {
      return this.endSendTimestamp;
   }

   // Get the HTTP method used in the request line
   public String getHttpRequestMethod() {
      return this.httpRequestMethod;
   }

   // Get the URL used in the HTTP request line
   public String getUrl() {
      return this.url;
   }

   // Replace URL
   public void replaceUrl(String newUrl) throws MalformedURLException {
      // If the new URL is malformed, this throws before any field or header has changed.
      this.parseURL = new ParseURL(newUrl);

      String newProtocol = this.parseURL.getProtocol();
      String newHost = this.parseURL.getHost();
      int newPort = this.parseURL.getPort();

      // The default port is left out of Host: https or wss on 443 gives "host", on 8443 gives
      // "host:8443".
      if( newProtocol.equalsIgnoreCase("https") || newProtocol.equalsIgnoreCase("wss") ) {
         if( newPort == 443 ) {
            this.httpRequestHeader.addOrReplaceHeaderField("Host", newHost);
         }
         else {
            this.httpRequestHeader.addOrReplaceHeaderField("Host", newHost + ":" + newPort);
         }
      }

      // Same rule with port 80; for any other protocol the Host header stays as it was.
      if( newProtocol.equalsIgnoreCase("http") || newProtocol.equalsIgnoreCase("ws") ) {
         if( newPort == 80 ) {
            this.httpRequestHeader.addOrReplaceHeaderField("Host", newHost);
         }
         else {
            this.httpRequestHeader.addOrReplaceHeaderField("Host", newHost + ":" + newPort);
         }
      }

      this.httpRequestHeader.replaceParseUrl(this.parseURL);
      // Cookies for the old URL are removed before the cookie handler adds the cookies for the new
      // one.
      this.httpRequestHeader.removeHeaderField("Cookie");
      // The handler already sees the new parseURL, but the url field still holds the old value
      // until the next line.
      this.httpClientContext.getCookieHandler().setCookiesToSend(this);

      this.url = newUrl;
   }

   // Get the parsed URL
   public ParseURL getParseURL() {
      return this.parseURL;
   }

   // Get the request header
   public HTTPRequestHeader getHttpRequestHeader() {
      return this.httpRequestHeader;
   }

   // Get request process state
   int getInternalProcessState() {
      return this.internalProcessState;
   }

   // Set request process state
   void setInternalProcessingState(int internalProcessState) {
      this.internalProcessState = internalProcessState;
   }

   // Get descriptive text for an internal process state
   public static String internalProcessStateToString(int internalProcessState) {
      switch( internalProcessState ) {
         case STATE_INITIALIZING:
            return "initializing";
         case STATE_PENDING:
            return "pending";
         case STATE_PROCESSING:
            return "processing";
         case STATE_COMPLETED:
            return "completed";
         case STATE_FAILED:
            return "failed";
         default:
            return "???";
      }
   }

   // Gets a JSON object of main properties
   public JsonObject toJsonObject() {
      JsonObject o = new JsonObject();
      o.add("internalProcessState", HTTPRequest.internalProcessStateToString(this.internalProcessState));
      o.add("httpRequestMethod", this.httpRequestMethod);
      o.add("url", this.url);
      o.add("protocol", this.parseURL.getProtocol());
      o.add("host", this.parseURL.getHost());
      o.add("port", this.parseURL.getPort());
      o.add("rawPath", this.parseURL.getRawPath());
      o.add("httpRequestHeader", this.httpRequestHeader.toJsonObject());
      o.add("hasHttpRequestContent", this.hasHttpRequestContent());
      // Content details are added only when content is present; hasHttpRequestContent is always
      // written.
      if( this.hasHttpRequestContent() == true ) {
         o.add("httpRequestContent", this.httpRequestContent.toJsonObject());
      }
      return o;
   }
}
