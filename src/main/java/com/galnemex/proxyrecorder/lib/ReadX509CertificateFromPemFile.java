package com.galnemex.proxyrecorder.lib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads an X.509 certificate from the first CERTIFICATE block of a PEM file.
 */
public class ReadX509CertificateFromPemFile
{
	private final X509Certificate x509Certificate;

	public ReadX509CertificateFromPemFile(File pemFile) throws Exception
	{
		byte[] der = CryptoLib.readPemBlock(pemFile, "CERTIFICATE");
		x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	public X509Certificate getX509Certificate()
	{
		return(x509Certificate);
	}
}
