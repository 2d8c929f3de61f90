/*
 * HTTP endpoint for the remote control API. Each POST body is validated by ApiWebletLib and then
 * dispatched on its action field to one handler. Most handlers build a JsonApiResponse and print
 * its JSON, but getRecordedSession prints the session's JSON directly, without the isError
 * wrapper. All handlers read or change the proxy recorder through the ServerContext, whose
 * recorder context is set when the proxy server starts. Unknown actions get 400, and any exception
 * thrown while handling a request gets 500.
 */
package com.galnemex.remoteproxyrecorder.portalapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.remoteproxyrecorder.main.ProductSettings;
import com.galnemex.remoteproxyrecorder.main.ServerContext;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;

public class ControlApiWeblet  implements HTTPdWebletInterface
{
	@Override
	public String[] getAllowedHTTPRequestMethods()
	{
		// Only POST is accepted, since the action and the credentials travel in the JSON body.
		return new String[] {"POST"};
	}
	
	
	@Override
	public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext)
	{
		HTTPdLogAdapterInterface log = httpdContext.getLogAdapter();
		ApiWebletLib apiWebletLib = new ApiWebletLib(req, res, httpdContext, getClass().getSimpleName());

		try
		{
			JsonObject inputObject = apiWebletLib.parseInputObject(); 
			// A null result means the status code is already set, so nothing is printed here.
			if (inputObject == null)
        	{
        		// Error message/status code given out by apiWebletLib
				return; 
        	} // end_if
			ServerContext serverContext = apiWebletLib.getServerContext();
			
        	long userId = apiWebletLib.getUserId();
        	String action = apiWebletLib.getAction();
        	// A switch on a String compares with equals, so action names are case-sensitive.
        	switch (action)
        	{
	        	case "pingServer":
	        		res.print(pingServer(req, serverContext, userId, inputObject).toJson().toString());
	        		break;
	        		
	        	case "getProxyServerCaRootCertificateFile":
	        		res.print(getProxyServerCaRootCertificateFile(serverContext, userId, inputObject).toJson().toString());
	        		break;        		
	        		
	        	case "getRecordedSession":
	        		res.print(getRecordedSession(req, serverContext, userId, inputObject));
	        		break;        
	        		
	        	case "setRecordedSession":
	        		res.print(setRecordedSession(req, serverContext, userId, inputObject).toJson().toString());
	        		break;
	        		
	        	case "getUrlFilterElementIds":
	        		res.print(getUrlFilterElementIds(req, serverContext, userId, inputObject).toJson().toString());
	        		break;        		          		
	        		
	        	default:
	        		log.message(HTTPdLogAdapterInterface.LOG_LEVEL_INFO, "Invalid action received in " + getClass().getSimpleName());
	        		res.setStatusCode(400);
	        		break;            		
        	} // end_switch
		}
		catch(Exception ex)
		{
			// This also catches JSON ParseException and Base64 IllegalArgumentException from
			// setRecordedSession, so malformed session data produces 500 rather than 400.
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_ERROR, "Internal Error in " + getClass().getSimpleName(), ex);
			res.setStatusCode(500);
		}
	}

	
	private JsonApiResponse pingServer(HTTPdRequest httpdRequest, ServerContext serverContext, long userId, JsonObject inputObject)
	{
		// A missing pingTimestamp defaults to -1, which makes deltaTimeMillis the receive
		// timestamp plus 1.
		long pingTimestamp = inputObject.getLong("pingTimestamp", -1);
		
		JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
		jsonApiResponse.addPayload("pingFromRemoteIp", httpdRequest.getRemoteAddress());
		jsonApiResponse.addPayload("pingFromRemoteUserId", userId);
		
		jsonApiResponse.addPayload("productVersion", ProductSettings.PRODUCT_VERSION);
		jsonApiResponse.addPayload("recorderComponentVersion", "1.2.1");
		jsonApiResponse.addPayload("isRecording", serverContext.getProxyRecorderContext().isRecording());
		jsonApiResponse.addPayload("recordHostFilter", serverContext.getProxyRecorderContext().getRecordHostWildcardFilter().getHostFilter());
		jsonApiResponse.addPayload("numRecordedElements", serverContext.getProxyRecorderContext().getRecordedSession().getNumElements());
		
		jsonApiResponse.addPayload("osName", System.getProperty("os.name"));
		jsonApiResponse.addPayload("osVersion", System.getProperty("os.version"));
		jsonApiResponse.addPayload("javaMemoryMB", Runtime.getRuntime().maxMemory() / (1024 * 1024));
		jsonApiResponse.addPayload("javaVersion", System.getProperty("java.version"));
		jsonApiResponse.addPayload("javaVendor", System.getProperty("java.vendor"));
		
		jsonApiResponse.addPayload("systemTime", System.currentTimeMillis());
		// Server receive time minus client send time, which mixes transit time with any clock
		// difference between the two machines: first byte at 1000500 and pingTimestamp 1000000
		// give 500.
		jsonApiResponse.addPayload("deltaTimeMillis", httpdRequest.getRequestHeader().getFirstReceivedByteTimeStamp() - pingTimestamp);
		
		return jsonApiResponse;
	}
	
	
	private JsonApiResponse getProxyServerCaRootCertificateFile(ServerContext serverContext, long userId, JsonObject inputObject) throws IOException
	{
		JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
		
		// The whole file is read into memory and Base64-encoded so its binary content fits in a
		// JSON string. A missing or unreadable file throws IOException, and the request ends with
		// 500.
		byte[] fileContent = FileUtils.readFileToByteArray(serverContext.getProxyServerCaRootCertificateFile()); 
		
		jsonApiResponse.addPayload("fileName", serverContext.getProxyServerCaRootCertificateFile().getName());
		jsonApiResponse.addPayload("fileContentB64", Base64.getEncoder().encodeToString(fileContent));
		
		return jsonApiResponse;
	}	
	
	
	private String getRecordedSession(HTTPdRequest httpdRequest, ServerContext serverContext, long userId, JsonObject inputObject)
	{
		// Returns raw JSON text rather than a JsonApiResponse, so this reply has no isError field.
		return serverContext.getProxyRecorderContext().getRecordedSession().toJsonObject().toString();
	}
	
	
	private JsonApiResponse setRecordedSession(HTTPdRequest httpdRequest, ServerContext serverContext, long userId, JsonObject inputObject)
	{
		String recordedSessionB64 = inputObject.getString("recordedSessionB64", "");
		JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
		
		// An absent recordedSessionB64 decodes to an empty string, which Json.parse rejects, so
		// the call fails with 500 instead of loading an empty session.
		String recordedSessionString = new String(Base64.getDecoder().decode(recordedSessionB64), StandardCharsets.UTF_8);
		JsonObject recordedSessionObject = Json.parse(recordedSessionString).asObject();
		RecordedSession recordedSession = new RecordedSession(recordedSessionObject);
		serverContext.getProxyRecorderContext().loadRecordedSession(recordedSession);
		
		// Nothing is added to the payload, so a successful reply contains only isError false.
		return jsonApiResponse;
	}	
	
	
	private JsonApiResponse getUrlFilterElementIds(HTTPdRequest httpdRequest, ServerContext serverContext, long userId, JsonObject inputObject)
	{
		JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
		
		JsonArray matchUrlFilterElementIdArray = new JsonArray(); 
		JsonArray mismatchUrlFilterElementIdArray = new JsonArray();   
		
	    // Splits URL elements into ids that pass the current URL filter and ids that fail it.
	    // Non-URL elements appear in neither array, so the two arrays together can be shorter than
	    // the session.
	    for (AbstractRecordedElement recordedElement : serverContext.getProxyRecorderContext().getRecordedSession().getElementList())
	    {
	    	// URL element
	    	if (recordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL)
	    	{
		       RecordedUrlElement recordedUrlElement = (RecordedUrlElement)recordedElement;
		       if (serverContext.getUrlWildcardFilter().matchFilter(recordedUrlElement) == true)
		       {
		    	   matchUrlFilterElementIdArray.add(recordedUrlElement.getElementId()); 
		       }
		       else
		       {
		    	   mismatchUrlFilterElementIdArray.add(recordedUrlElement.getElementId());
		       } // end_if
	    	} // end_if
	    } // end_for
	    
	    jsonApiResponse.addPayload("matchUrlFilterElementIdArray", matchUrlFilterElementIdArray); 
	    jsonApiResponse.addPayload("mismatchUrlFilterElementIdArray", mismatchUrlFilterElementIdArray);
		
		return jsonApiResponse;
	}	
}
