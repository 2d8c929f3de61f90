package com.galnemex.remoteproxyrecorder.main;

import com.galnemex.proxyrecorder.main.ProxyAuthenticationPamInterface;
import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.galnemex.proxyrecorder.product.ClientConnection;
import com.galnemex.proxyrecorder.product.HTTPRequestHeader;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 
 * Class implements a user defined PAM that checks the "Proxy-Authorization" HTTP header value before the intercepting proxy
 * processes the request further. This class is passed in as optional PAM engine in the proxy server initialization.
 * 
 *
 */


public class ProxyAuthenticationPam implements ProxyAuthenticationPamInterface
{
	private final ServerContext serverContext;
	
	public ProxyAuthenticationPam(ServerContext serverContext)
	{
		this.serverContext = serverContext;
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------
	// onProxyHttpRequest()
	//------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns true if the request is rejected, false if the proxy request processing continues.
	 */
	
	@Override
	public boolean onProxyHttpRequest(ProxyRecorderContext proxyRecorderContext, ClientConnection clientConnection, HTTPRequestHeader httpRequestHeader) throws Exception
	{
		// Only the username decides whether authentication is on. An empty username lets every
		// request through, whatever the password holds.
		if (serverContext.getProxyServerAuthenticationUsername().length() == 0)
		{
			// Proxy authentication not enabled

			return(false);		// no rejection, proxy request processing continues
		}

		
		// Process the "Proxy-Authorization" HTTP header field value
	
		/* For example, for the authorization value "Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==":
		 * 
		 * Result: "Basic" 									(Authorization method)
		 * Result: "QWxhZGRpbjpvcGVuIHNlc2FtZQ=="			(Base64 encoded authorization data)
		 * Result: "Aladdin:open sesame"					(Plain text value before Base 64 encoding)
		 * 													(Aladdin is the username and 'open sesame' the password)
		 */

		String clientAuthorizationField = httpRequestHeader.getHeaderField("Proxy-Authorization");

		// Every rejection path sends the same 407 challenge, which asks the client to send
		// credentials.
		if (clientAuthorizationField == null)
		{
			sendAuthenticateResponse(clientConnection);		// werfe Request / Verbindung ab
		
			return(true);		// rejection
		}

		// Only the first space splits scheme from data, so extra spaces stay in the data part and
		// are trimmed below.
		int spaceIndex = clientAuthorizationField.indexOf(" ");
		
		if (spaceIndex == -1)
		{
			sendAuthenticateResponse(clientConnection);		// werfe Request / Verbindung ab
			
			return(true);		// rejection
		}

		try
		{
			String authMethod = clientAuthorizationField.substring(0, spaceIndex).trim();
			String authB64 = clientAuthorizationField.substring(spaceIndex + 1).trim();
			// Decoding runs before the scheme check. Malformed Base64 under any scheme throws into
			// the catch block, which also rejects.
			String auth = new String( Base64.getDecoder().decode(authB64), StandardCharsets.UTF_8);

			if (authMethod.equalsIgnoreCase("Basic") == false)
			{
				sendAuthenticateResponse(clientConnection);		// werfe Request / Verbindung ab
			
				return(true);		// rejection
			}

			// Only the first colon splits, so a password may hold colons, e.g. "u:a:b" gives user
			// "u" and password "a:b".
			int colonIndex = auth.indexOf(":");
			if (colonIndex == -1)
			{
				sendAuthenticateResponse(clientConnection);		// werfe Request / Verbindung ab
				
				return(true);		// rejection
			}

			String username = auth.substring(0, colonIndex);
			String password = auth.substring(colonIndex + 1);

			// Both values must match exactly and case-sensitively.
			if (username.compareTo(serverContext.getProxyServerAuthenticationUsername()) == 0 &&
				password.compareTo(serverContext.getProxyServerAuthenticationPassword()) == 0)
			{
				// Username and password is OK and passed the check
				
				httpRequestHeader.removeHeaderField("Proxy-Authorization");
				
				// The header was removed above, so later handling of this request no longer sees
				// the proxy credentials.
				return(false);		// no rejection, proxy request processing continues	
			}
			else
			{
				// Username and password is wrong
				
				sendAuthenticateResponse(clientConnection);
				
				return(true);		// rejection
			}
		}
		catch(Exception ex)
		{
			// Any exception is treated as rejection
			
			proxyRecorderContext.getLog().message(LogAdapterInterface.LOG_LEVEL_ERROR, "Proxy Authentication failed", ex);
			sendAuthenticateResponse(clientConnection);						
			
			// Ends the same way as the other failures: logged as an error, challenged, rejected.
			return(true);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------
	// sendAuthenticateResponse()
	//------------------------------------------------------------------------------------------------------------------------------------

	private void sendAuthenticateResponse(ClientConnection clientConnection) throws IOException, InterruptedException
	{
		// Every rejection, including a missing header, waits one second in the calling thread
		// before the 407 is written.
		Thread.sleep(1000);		// 1 s Verzoegerung zur Abwehr von Brute-Force Angriffen
		
		// "Connection: close" marks this response as the last on the connection. The bare "Basic"
		// challenge asks the client for Basic credentials.
		String responseHeader = "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic\r\nConnection: close\r\n\r\n";

		clientConnection.getBout().write(responseHeader.getBytes(StandardCharsets.UTF_8));
		clientConnection.getBout().flush();
	}

}
