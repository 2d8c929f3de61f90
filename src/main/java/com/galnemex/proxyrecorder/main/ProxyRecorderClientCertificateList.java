/*
 * Keeps the client certificates in the order they were added and picks the one to present for an
 * upstream host and port. The copy-on-write list lets connection threads iterate without locking
 * while entries are added or cleared. getAllClientCertificates hands out that live list itself.
 */
package com.galnemex.proxyrecorder.main;

import com.galnemex.tools.crypto.LoadPKCS12Certificate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The client certificates; each added one gets a certId from a counter.
 */
public class ProxyRecorderClientCertificateList
{
	private final List<ProxyRecorderClientCertificate> clientCertificateList = new CopyOnWriteArrayList<ProxyRecorderClientCertificate>();
	/**
	 * Starts at 1 and is not reset by removeAllClientCertificates, so ids stay distinct across a
	 * clear and reload.
	 */
	private final AtomicLong certIdCounter = new AtomicLong(1);

	public void removeAllClientCertificates()
	{
		clientCertificateList.clear();
	}

	public void addClientCertificate(boolean active, LoadPKCS12Certificate loadPKCS12Certificate, long remoteCertId, String originalFileName, String description, String applyForHost, int applyForPort)
	{
		clientCertificateList.add(new ProxyRecorderClientCertificate(certIdCounter.getAndIncrement(), active, loadPKCS12Certificate, remoteCertId, originalFileName, description, applyForHost, applyForPort));
	}

	public List<ProxyRecorderClientCertificate> getAllClientCertificates()
	{
		return(clientCertificateList);
	}

	/**
	 * The first active certificate that applies to host and port, or null.
	 */
	public ProxyRecorderClientCertificate findClientCertificate(String host, int port)
	{
		// Order decides the result: when two entries both apply, the one added first is returned.
		for (ProxyRecorderClientCertificate clientCertificate : clientCertificateList)
		{
			if (clientCertificate.appliesTo(host, port))
			{
				return(clientCertificate);
			}
		}
		return(null);
	}
}
