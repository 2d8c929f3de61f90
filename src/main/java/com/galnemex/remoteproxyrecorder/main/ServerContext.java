/*
 * Reads the server configuration from a Properties object and holds state shared by the control
 * server and the proxy. The constructor reads its keys in a fixed order and stops with a
 * RuntimeException on a missing required key, a non-numeric or out-of-range port, or a missing
 * file. It builds the proxy log from a stdout adapter and a 2000-entry memory buffer that share
 * one level, then loads the CA root certificate and private key. The control server logs and the
 * proxy recorder context are set later through package-private setters, so they are null until
 * then. The proxy credentials, CA material and shared-proxy fields are volatile, so a write on one
 * thread is seen by readers on others.
 */
package com.galnemex.remoteproxyrecorder.main;

import com.belrora.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.proxyrecorder.lib.CryptoLib;
import com.galnemex.proxyrecorder.lib.ReadX509CertificateFromPemFile;
import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.galnemex.remoteproxyrecorder.portalapi.URLsWildcardFilter;
import com.galnemex.tools.logging.CircularMemoryLogAdapter;
import com.galnemex.tools.logging.CombinedLogAdapter;
import com.galnemex.tools.logging.LogAdapterInterface;
import com.galnemex.tools.logging.StdoutLogAdapter;

import java.io.File;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

/**
 * A container of all main server variables
 *
 */

public class ServerContext
{
	/**
	 * Kept whole so that keys not parsed here, such as ControlServerLogLevel, can still be read
	 * later through getConfigProperties.
	 */
	private final Properties configProperties;
	
    private final int controlServerHttpsPort;
    private final String controlServerHttpsCertificateCN;
    private final String controlServerHttpsCertificateIP;
    /**
     * The constructor overwrites this with ControlServerAuthToken, or with an empty string when
     * the key is absent. setControlServerAuthToken can replace it later.
     */
    private String controlServerAuthToken = "";
    private final CircularMemoryLogAdapter proxyServerCircularMemoryLog;
	private final CombinedLogAdapter proxyServerLog;
    private final int proxyServerPort;
    /**
     * Declared volatile so that a value written on one thread is visible to request threads
     * without locking.
     */
    private volatile File proxyServerCaRootCertificateFile;
    private volatile X509Certificate proxyServerCaRootX509Certificate;
    private volatile RSAPrivateKey proxyServerCaRootPrivateKey;
    /**
     * An empty username turns proxy authentication off, because ProxyAuthenticationPam skips the
     * check when this value has length 0.
     */
    private volatile String proxyServerAuthenticationUsername;
    private volatile String proxyServerAuthenticationPassword;
    private HTTPdLogAdapterInterface controlServerLog = null;
    private HTTPdCircularMemoryLogAdapter controlServerMemoryLog = null;
    private ProxyRecorderContext proxyRecorderContext = null;
    /**
     * Starts with the single pattern "*", which its comment describes as accepting every URL.
     */
    private URLsWildcardFilter urlWildcardFilter = new URLsWildcardFilter("*");	// default = accept all
    /**
     * The two shared-proxy fields are kept in step by their setters: the flag is true exactly when
     * the token is non-empty.
     */
    private volatile boolean isSharedProxy = false;
    private volatile String sharedProxyAuthToken = "";
    
    ServerContext(Properties configProperties)  throws Exception
    {
    	this.configProperties = configProperties;
    	
    	// Both bounds are inclusive, so 0 and 65535 pass; a value such as 70000 stops
    	// construction.
    	controlServerHttpsPort = getConfigPropertyAsInt("ControlServerHttpsPort", 0, 65535);
    	controlServerHttpsCertificateCN = getConfigPropertyAsString("ControlServerHttpsCertificateCN", false);
    	controlServerHttpsCertificateIP = getConfigPropertyAsString("ControlServerHttpsCertificateIP", false);
    	// A missing auth token becomes an empty string instead of an error.
    	controlServerAuthToken = getConfigPropertyAsString("ControlServerAuthToken", true);

		LogAdapterInterface proxyServerStdoutLog = new StdoutLogAdapter();
		proxyServerStdoutLog.init(null);
		// ProxyServerLogLevel is required: a missing key throws here, before any log adapter
		// exists.
		proxyServerStdoutLog.setLogLevel(LogAdapterInterface.stringToLogLevel(getConfigPropertyAsString("ProxyServerLogLevel", false)));
    	
		// Keeps up to 2000 entries. It copies the stdout adapter's level so both adapters record
		// the same messages.
		proxyServerCircularMemoryLog = new CircularMemoryLogAdapter(2000);
		proxyServerCircularMemoryLog.init(null);
		proxyServerCircularMemoryLog.setLogLevel(proxyServerStdoutLog.getLogLevel());
		
		// Every message sent to proxyServerLog goes to both adapters. The log has to exist before
		// the certificate loads below, so their failures can be logged.
		proxyServerLog = new CombinedLogAdapter();
		proxyServerLog.addLogAdapter(proxyServerStdoutLog);
		proxyServerLog.addLogAdapter(proxyServerCircularMemoryLog);
    	
    	proxyServerPort = getConfigPropertyAsInt("ProxyServerPort", 0, 65535);
    	
    	// The file must exist, or a RuntimeException is thrown before any attempt to parse it.
    	proxyServerCaRootCertificateFile = getConfigPropertyAsFile("ProxyServerDefaultCaRootCertFilePath");
		// A parse failure is logged as FATAL and then rethrown, so the constructor fails and no
		// half-loaded context is handed out.
		try
		{
	    	ReadX509CertificateFromPemFile caRootCertPemFile = new ReadX509CertificateFromPemFile(proxyServerCaRootCertificateFile);
	    	proxyServerCaRootX509Certificate = caRootCertPemFile.getX509Certificate();
		}
		catch (Exception e)
		{
			proxyServerLog.message(LogAdapterInterface.LOG_LEVEL_FATAL, "Failed to load proxy server default CA root certificate", e);
			throw e;
		}
		
		// The certificate subject is only logged, as confirmation of which CA root was loaded.
		X500Principal x500Principal = proxyServerCaRootX509Certificate.getSubjectX500Principal();
		proxyServerLog.message(LogAdapterInterface.LOG_LEVEL_INFO, "Proxy Server default CA root certificate loaded | " + x500Principal.toString());
		
		
    	// Only the parsed key is kept; the file path is not stored in a field.
    	File proxyServerDefaultCaRootPrivateKeyFile = getConfigPropertyAsFile("ProxyServerDefaultCaRootPrivateKeyFilePath");
    	try
    	{
    		proxyServerCaRootPrivateKey = CryptoLib.readPrivateKeyFromPKCS8PemFile(proxyServerDefaultCaRootPrivateKeyFile);
    	}
    	catch (Exception e)
    	{
    		proxyServerLog.message(LogAdapterInterface.LOG_LEVEL_FATAL, "Failed to load proxy server default CA root private key", e);
    		throw e;
    	}
    	
		proxyServerLog.message(LogAdapterInterface.LOG_LEVEL_INFO, "Proxy Server default CA root private key loaded | " + proxyServerCaRootPrivateKey.getAlgorithm());

		// Missing credentials become empty strings, which leaves proxy authentication disabled
		// until setProxyServerAuthentication sets a username.
		proxyServerAuthenticationUsername = getConfigPropertyAsString("ProxyServerDefaultAuthenticationUsername", true);
		proxyServerAuthenticationPassword = getConfigPropertyAsString("ProxyServerDefaultAuthenticationPassword", true);
    }
    
	//------------------------------------------------------------------------------------------------------------------------------------
	// getConfigPropertyAsString()
	//------------------------------------------------------------------------------------------------------------------------------------

    private String getConfigPropertyAsString(String key, boolean convertUndefinedToEmptyValue)
    {
    	// A missing key either becomes an empty string or throws, depending on the flag. A present
    	// value is trimmed, so a value of only spaces becomes an empty string instead of being
    	// rejected.
    	String s = configProperties.getProperty(key);
		if (s == null)
		{
			if (convertUndefinedToEmptyValue == true)
			{
				return("");
			}
			else
			{
				throw new RuntimeException("Config property '" + key + "' invalid or missing");				   	
			}
		}
		
    	return(s.trim());
    }
    
	//------------------------------------------------------------------------------------------------------------------------------------
	// getConfigPropertyAsInt()
	//------------------------------------------------------------------------------------------------------------------------------------

    private int getConfigPropertyAsInt(String key, int minRange, int maxRange)
    {
    	// The value is trimmed before parsing. For example " 8443 " gives 8443 and passes a
    	// 0..65535 range, "84x3" throws "invalid value", and "70000" parses but throws "out of
    	// valid range".
    	String s = null;
		int result;
		
		s = configProperties.getProperty(key);
		if (s == null)
		{
			throw new RuntimeException("Config property '" + key + "' invalid or missing");				   	
		}
		
    	try
		{
    		result = Integer.parseInt(s.trim());
       }
       catch (NumberFormatException ne)
       {
    	   throw new RuntimeException("Config property '" + key + "' invalid value");				   	
       }
		
       if (result < minRange || result > maxRange)
       {
    	   throw new RuntimeException("Config property '" + key + "' out of valid range");				   	
       }

       return(result);
    }
    
	//------------------------------------------------------------------------------------------------------------------------------------
	// getConfigPropertyAsFile()
	//------------------------------------------------------------------------------------------------------------------------------------

    private File getConfigPropertyAsFile(String key)
    {
    	String s = configProperties.getProperty(key);
		if (s == null)
		{
			throw new RuntimeException("Config property '" + key + "' invalid or missing");				   	
		}
		
		// A value of only whitespace is treated as missing, with the same message as an absent
		// key.
		if (s.trim().length() == 0)
		{
			throw new RuntimeException("Config property '" + key + "' invalid or missing");				   	
		}
		
		// This checks only that the path exists. The error message quotes the value before
		// trimming.
		File f = new File(s.trim());
		if (f.exists() == false)
		{
			throw new RuntimeException("Config property '" + key + "': File '" + s + "' not exists");				   	
		}
		
		return(f);
    }


	//------------------------------------------------------------------------------------------------------------------------------------
	// Configuration properties access
	//------------------------------------------------------------------------------------------------------------------------------------
	
	public Properties getConfigProperties()
	{
		return(configProperties);
	}
		
	public int getControlServerHttpsPort() 
	{
		return(controlServerHttpsPort);
	}

	public String getControlServerHttpsCertificateCN() 
	{
		return(controlServerHttpsCertificateCN);
	}
	
	public String getControlServerHttpsCertificateIP() 
	{
		return(controlServerHttpsCertificateIP);
	}
	
	public String getControlServerAuthToken() 
	{
		return(controlServerAuthToken);
	}
	
	public void setControlServerAuthToken(String controlServerAuthToken) 
	{
		this.controlServerAuthToken = controlServerAuthToken;
	}
	
	/**
	 * StartControlServer calls this after the daemon starts, so both getters return null before
	 * that.
	 */
	void setControlServerLog(HTTPdLogAdapterInterface controlServerLog, HTTPdCircularMemoryLogAdapter controlServerMemoryLog) 
	{
		this.controlServerLog = controlServerLog;
		this.controlServerMemoryLog = controlServerMemoryLog;
	}

	public HTTPdLogAdapterInterface getControlServerLog() 
	{
		return(controlServerLog);
	}
	
	public HTTPdCircularMemoryLogAdapter getControlCircularMemoryLog() 
	{
		return(controlServerMemoryLog);
	}

	public LogAdapterInterface getProxyServerLog() 
	{
		return(proxyServerLog);
	}
	
	public CircularMemoryLogAdapter getProxyServerCircularMemoryLog() 
	{
		return(proxyServerCircularMemoryLog);
	}
	
	public int getProxyServerPort() 
	{
		return(proxyServerPort);
	}

	public File getProxyServerCaRootCertificateFile() 
	{
		return(proxyServerCaRootCertificateFile);
	}
		
	public X509Certificate getProxyServerCaRootX509Certificate() 
	{
		return(proxyServerCaRootX509Certificate);
	}
	
	public RSAPrivateKey getProxyServerCaRootPrivateKey() 
	{
		return(proxyServerCaRootPrivateKey);
	}
	
	public String getProxyServerAuthenticationUsername() 
	{
		return(proxyServerAuthenticationUsername);
	}
	
	public String getProxyServerAuthenticationPassword() 
	{
		return(proxyServerAuthenticationPassword);
	}
	
	/**
	 * Setting an empty username turns proxy authentication off in ProxyAuthenticationPam.
	 */
	public void setProxyServerAuthentication(String username, String password) 
	{
		proxyServerAuthenticationUsername = username;
		proxyServerAuthenticationPassword = password;
	}

	/**
	 * Stays null until this is called after construction, so getProxyRecorderContext can return
	 * null.
	 */
	void setProxyRecorderContext(ProxyRecorderContext proxyRecorderContext) 
	{
		this.proxyRecorderContext = proxyRecorderContext;		
	}
	
	public ProxyRecorderContext getProxyRecorderContext()
	{
		return(proxyRecorderContext);
	}
	
	public URLsWildcardFilter getUrlWildcardFilter()
	{
		return(urlWildcardFilter);
	}
	
	/**
	 * A non-empty token turns shared mode on and stores the token. An empty token turns it off and
	 * stores an empty string. A null argument throws a NullPointerException at length().
	 */
	public void setSharedProxyAuthToken(String sharedProxyAuthToken)
	{
		if (sharedProxyAuthToken.length() > 0)
		{
			isSharedProxy = true;
			this.sharedProxyAuthToken = sharedProxyAuthToken;
		}
		else
		{
			isSharedProxy = false;
			this.sharedProxyAuthToken = "";				
		}
	}
	
	public boolean isSharedProxy() 
	{
		return(isSharedProxy);
	}
	
	public String getSharedProxyAuthToken() 
	{
		return(sharedProxyAuthToken);
	}
	
	/**
	 * Has the same effect as setSharedProxyAuthToken with an empty string.
	 */
	public void clearSharedProxyAuthToken() 
	{
		isSharedProxy = false;
		sharedProxyAuthToken = "";	
	}

}
