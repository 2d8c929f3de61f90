/*
 * Checks one received WebSocket frame as a JSON request for a named processlet and keeps its
 * userId and action. The constructor takes the log adapter and the ServerContext from the httpd
 * context. parseInputObject checks the frame, parses it, requires both fields, and checks the auth
 * token when one is configured. The getters return what that call stored.
 */
package com.galnemex.remoteproxyrecorder.portalapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.remoteproxyrecorder.main.ServerContext;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WebSocketProcessletLib {

   private final Frame receivedFrame;
   private final HTTPdLogAdapterInterface log;
   private final ServerContext serverContext;
   private final String processletClassSimpleName;

   /**
    * These hold -1 and "" until parseInputObject stores them. userId is stored before the action
    * check, so a request with no action can still leave userId set.
    */
   private long userId;
   private String action;

   public WebSocketProcessletLib(Frame receivedFrame, QAHTTPdContext httpdContext, String processletClassSimpleName) {
      userId = -1;
      action = "";
      this.receivedFrame = receivedFrame;
      this.log = httpdContext.getLogAdapter();
      // The ServerContext is looked up under the key "ServerContext". The cast throws
      // ClassCastException here if another type is stored under that key.
      serverContext = (ServerContext)httpdContext.getHashMap().getObject("ServerContext");
      this.processletClassSimpleName = processletClassSimpleName;
   }

   public JsonObject parseInputObject(HTTPdWebSocketContext webSocketContext) throws HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException, IOException, InterruptedException {
      try {
         // only text frames are accepted
         if( receivedFrame.getOpcode() != Frame.OPCODE_TEXT ) {
            throw new HTTPdWebSocketUnsupportedDataException("Unsupported opcode in received frame: " + receivedFrame.getOpcode());
         }
         // Only unfragmented messages are accepted; a frame with FIN clear is rejected rather than
         // joined with later frames.
         if( receivedFrame.isFin() == false ) {
            throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");
         }

         // Text that is not valid JSON raises ParseException, and JSON that is no object or holds
         // a field of the wrong type raises UnsupportedOperationException; both are turned into
         // an unsupported-data error below.
         JsonObject inputObject = Json.parse(new String(receivedFrame.getPayload(), StandardCharsets.UTF_8)).asObject();

         // A missing userId defaults to -1, so any negative value, given or defaulted, counts as
         // absent.
         long userId = inputObject.getLong("userId", -1);
         if( userId < 0 ) {
            String message = "Absent userId in input object of " + processletClassSimpleName;
            log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, message);
            throw new HTTPdWebSocketUnsupportedDataException(message);
         }
         this.userId = userId;

         // Because the value is trimmed, an action made only of whitespace counts as absent.
         String action = inputObject.getString("action", "").trim();
         if( action.length() == 0 ) {
            String message = "Absent action in input object of " + processletClassSimpleName;
            log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, message);
            throw new HTTPdWebSocketUnsupportedDataException(message);
         }
         this.action = action;

         // An empty configured token turns the token check off, and any request passes it.
         if( serverContext.getControlServerAuthToken().length() > 0 ) {
            String authToken = inputObject.getString("authToken", "");
            if( authToken.compareTo(serverContext.getControlServerAuthToken()) != 0 ) {
               boolean authTokenInvalid = true;
               // In shared proxy mode, the shared token is accepted as a second valid token. It is
               // used only when it is non-empty, so a missing authToken, which defaults to "",
               // cannot match it.
               if( serverContext.isSharedProxy() ) {
                  // We are running in shared proxy mode, a shared proxy authentication token for the control server API can be used
                  if( serverContext.getSharedProxyAuthToken().length() > 0 ) {
                     // We have a non-empty shared proxy authentication token
                     if( authToken.compareTo(serverContext.getSharedProxyAuthToken()) == 0 ) {
                        authTokenInvalid = false;
                     }
                  }
               }
               // The denial reply echoes the action and is sent before the exception is thrown. An
               // interrupt during the 100 ms sleep raises InterruptedException instead.
               if( authTokenInvalid ) {
                  JsonApiResponse jsonApiResponse = new JsonApiResponse();
                  jsonApiResponse.addPayload("action", action);
                  jsonApiResponse.setGenericErrorText("API access denied");
                  webSocketContext.sendTextFrame(jsonApiResponse.toJson().toString());
                  Thread.sleep(100L);

                  String message = "Invalid authentication token in input object of " + processletClassSimpleName;
                  log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, message);
                  throw new HTTPdWebSocketUnauthorizedAccessException(message);
               }
            }
         }

         return inputObject;
      }
      catch(ParseException | UnsupportedOperationException pe) {
         String message = "Malformed input data for " + processletClassSimpleName;
         log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, message);
         throw new HTTPdWebSocketUnsupportedDataException(message);
      }
   }

   /**
    * Returns -1 until parseInputObject has stored a valid userId.
    */
   public long getUserId() {
      return userId;
   }

   public String getAction() {
      return action;
   }
}
