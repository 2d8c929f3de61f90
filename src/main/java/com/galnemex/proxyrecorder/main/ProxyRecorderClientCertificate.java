/*
 * Holds one client certificate entry: its PKCS#12 key store, the ids, the file name and the
 * description, plus the host pattern and port it is limited to. All fields are final, so an entry
 * does not change after it is built. appliesTo is its only logic: it checks the active flag, then
 * the host rule, then the port rule.
 */
package com.galnemex.proxyrecorder.main;

import com.galnemex.tools.crypto.LoadPKCS12Certificate;
import com.galnemex.tools.lib.Utils;

/**
 * A client certificate that the proxy presents to matching HTTPS targets.
 */
public class ProxyRecorderClientCertificate
{
	/**
	 * Assigned by ProxyRecorderClientCertificateList from its counter; remoteCertId is stored as
	 * it is handed in.
	 */
	private final long certId;
	private final boolean active;
	private final LoadPKCS12Certificate loadPKCS12Certificate;
	private final long remoteCertId;
	private final String originalFileName;
	private final String description;
	private final String applyForHost;
	private final int applyForPort;

	public ProxyRecorderClientCertificate(long certId, boolean active, LoadPKCS12Certificate loadPKCS12Certificate, long remoteCertId, String originalFileName, String description, String applyForHost, int applyForPort)
	{
		this.certId = certId;
		this.active = active;
		this.loadPKCS12Certificate = loadPKCS12Certificate;
		this.remoteCertId = remoteCertId;
		this.originalFileName = originalFileName;
		this.description = description;
		this.applyForHost = applyForHost;
		this.applyForPort = applyForPort;
	}

	/**
	 * applyForHost is a wildcard pattern (empty = any host), applyForPort -1 = any port.
	 */
	public boolean appliesTo(String host, int port)
	{
		// applyForHost must not be null, because length() is called on it before any matching.
		// Example: with applyForHost empty and applyForPort 443, an active entry applies to every
		// host on port 443 and to no host on port 8443.
		return(active && (applyForHost.length() == 0 || Utils.matchToWildcardString(host, applyForHost)) && (applyForPort == -1 || applyForPort == port));
	}

	public long getCertId()
	{
		return(certId);
	}

	public long getRemoteCertId()
	{
		return(remoteCertId);
	}

	public boolean isActive()
	{
		return(active);
	}

	public String getOriginalFileName()
	{
		return(originalFileName);
	}

	public String getDescription()
	{
		return(description);
	}

	public String getApplyForHost()
	{
		return(applyForHost);
	}

	public int getApplyForPort()
	{
		return(applyForPort);
	}

	public LoadPKCS12Certificate getLoadPKCS12Certificate()
	{
		return(loadPKCS12Certificate);
	}
}
