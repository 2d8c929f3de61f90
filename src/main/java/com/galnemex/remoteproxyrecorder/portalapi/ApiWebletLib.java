/*
 * Validates the JSON body of one control API request: content type, JSON shape, user id,
 * authentication token and action, in that order. On any failure it logs, sets the HTTP status
 * itself and returns null; on success it keeps the user id and action for the calling weblet. A
 * weblet creates one instance per request, calls parseInputObject once, and reads getUserId and
 * getAction only after a non-null result. The ServerContext comes from the HTTP server's shared
 * map, where it must be stored under the key ServerContext.
 */
package com.galnemex.remoteproxyrecorder.portalapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.remoteproxyrecorder.main.ServerContext;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

import java.nio.charset.StandardCharsets;

public class ApiWebletLib
{
	private final HTTPdRequest httpdRequest;
	private final HTTPdResponse httpdResponse;
	private final QAHTTPdContext httpdContext;
	private final String webletClassSimpleName;
	private final HTTPdLogAdapterInterface log;
	private final ServerContext serverContext;
	
	/**
	 * These stay at -1 and empty until parseInputObject accepts the matching fields; userId is
	 * already set when a later token or action check fails.
	 */
	private long userId = -1;
	private String action = "";
	
	
	public ApiWebletLib(HTTPdRequest httpdRequest, HTTPdResponse httpdResponse, QAHTTPdContext httpdContext, String webletClassSimpleName )
	{
		this.httpdRequest = httpdRequest;
		this.httpdResponse = httpdResponse;
		this.httpdContext = httpdContext;
		this.webletClassSimpleName = webletClassSimpleName;
		this.log = httpdContext.getLogAdapter();
		this.serverContext = (ServerContext) httpdContext.getHashMap().getObject("ServerContext");
		// Every reply from a weblet using this class is labelled JSON, including error replies.
		httpdResponse.setContentType("application/json");
	}
	
	
	public JsonObject parseInputObject()
	{
		// The header must equal application/json ignoring case; any other value, including one
		// that carries parameters, is rejected with 400.
		if (!httpdRequest.getContentType().equalsIgnoreCase("application/json"))
		{
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "Wrong content type received in "+webletClassSimpleName);
			httpdResponse.setStatusCode(400);
			return null;
		} // end_if
		
		try
		{
			// asObject throws UnsupportedOperationException when the body is valid JSON but not an
			// object, such as an array; that case and unparsable text both end in the catch with
			// 400.
			JsonObject inputObject = Json.parse(new String(httpdRequest.getContent(), StandardCharsets.UTF_8)).asObject();
			
			// userId
			long userId = inputObject.getLong("userId", -1);
			// A missing userId yields the default -1, so an absent id and a negative id both fail
			// here.
			if (userId < 0)
			{
				log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "Absent userId in input object of "+webletClassSimpleName);
				httpdResponse.setStatusCode(400);
				return null;
			} // end_if
			this.userId = userId;
			
			// Check authentication token
			if (serverContext.getControlServerAuthToken().length() > 0)
			{
				// Only reached when a control token is configured; an empty configured token
				// disables the whole check.
				String authToken = inputObject.getString("authToken", "");
				if (authToken.compareTo(serverContext.getControlServerAuthToken()) != 0)
				{
					boolean authTokenInvalid = true;
					// A shared proxy accepts either token. With control token A and shared token
					// B, a request carrying B passes and one carrying C fails; if B is empty, only
					// A is accepted.
					if (serverContext.isSharedProxy() == true)
					{
						if (serverContext.getSharedProxyAuthToken().length() > 0)
						{
							 // Shared Proxy Recorder
							 // Check if authentication token of shared proxy recorder matches -- shared proxy recorders are allowed to use authToken and/or sharedProxyAuthToken
							if (authToken.compareTo(serverContext.getSharedProxyAuthToken()) == 0)
							{
								 authTokenInvalid = false;
							}
						} // end_if
					} // end_if
					
					if (authTokenInvalid == true)
					{
						log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "Invalid authentication token in input object of "+webletClassSimpleName);
						// The failed attempt is reported with the client address and the user id
						// before 403 is set.
						httpdContext.reportFailedAuthenticationAttempt(httpdRequest.getRemoteAddress(), ""+userId);
						httpdResponse.setStatusCode(403);
						return null;
					} // end_if
				} // end_if
			} // end_if
			
			// action
			String action = inputObject.getString("action", "").trim();
			if (action.length() == 0)
			{
				log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "Absent action in input object of "+webletClassSimpleName);
				httpdResponse.setStatusCode(400);
				return null;
			} // end_if
			this.action = action;
			
			// Ok
			httpdContext.reportAuthenticatedFormSubmit(httpdRequest.getRemoteAddress());	
			// Reached only after every check has passed.
			return inputObject;
		}
		catch(ParseException | UnsupportedOperationException pe)
		{
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "Malformed input object for "+webletClassSimpleName);
			httpdResponse.setStatusCode(400);
			return null;
		}
	}
	
	
	public ServerContext getServerContext()
	{
		return serverContext;
	}
	
	
	public long getUserId()
	{
		return userId;
	}
	
	
	public String getAction()
	{
		return action;
	}	
}
