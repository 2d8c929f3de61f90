/*
 * Builds TLS contexts and reads PEM-encoded keys and certificates. createSSLContext joins optional
 * key managers from a KeyStore with the trust managers it is given. getSSLServerSocketFactory uses
 * it with default trust for listening sockets. readPemBlock pulls the base64 DER between matching
 * BEGIN and END markers, and readPrivateKeyFromPKCS8PemFile turns that into an RSA key.
 */
package com.galnemex.proxyrecorder.lib;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Static crypto helpers: PEM files, SSL contexts.
 */
public class CryptoLib
{
	public static SSLServerSocketFactory getSSLServerSocketFactory(KeyStore keyStore, String keyPassword) throws Exception
	{
		// keyPassword must not be null, because toCharArray is called on it; passing null trust
		// managers keeps the JDK default trust.
		return(createSSLContext(keyStore, keyPassword.toCharArray(), null).getServerSocketFactory());
	}

	/**
	 * keyStore may be null (no key to present); trustManagers null means the JDK's default trust.
	 */
	public static SSLContext createSSLContext(KeyStore keyStore, char[] keyPassword, TrustManager[] trustManagers) throws Exception
	{
		KeyManager[] keyManagers = null;
		if (keyStore != null)
		{
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// keyPassword must unlock the private key entries in the store, or init throws.
			keyManagerFactory.init(keyStore, keyPassword);
			keyManagers = keyManagerFactory.getKeyManagers();
		}
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the JDK choose its default randomness source.
		sslContext.init(keyManagers, trustManagers, null);
		return(sslContext);
	}

	/**
	 * The proxy records, it does not judge: upstream server certificates are all accepted.
	 */
	public static TrustManager[] getTrustAllTrustManagers()
	{
		return(new TrustManager[] { new X509ExtendedTrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
			public X509Certificate[] getAcceptedIssuers() { return(new X509Certificate[0]); }
		} });
	}

	public static RSAPrivateKey readPrivateKeyFromPKCS8PemFile(File pemFile) throws Exception
	{
		// Only an unencrypted PKCS#8 "PRIVATE KEY" block matches. A "BEGIN RSA PRIVATE KEY" line
		// does not contain the searched marker, so it is not found.
		byte[] der = readPemBlock(pemFile, "PRIVATE KEY");
		return((RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
	}

	/**
	 * Returns the DER bytes of the first "-----BEGIN type-----" block; text outside it is skipped.
	 */
	public static byte[] readPemBlock(File pemFile, String type) throws Exception
	{
		String text = new String(Files.readAllBytes(pemFile.toPath()), StandardCharsets.US_ASCII);
		String begin = "-----BEGIN " + type + "-----";
		String end = "-----END " + type + "-----";
		int beginIndex = text.indexOf(begin);
		// endIndex is the first END marker anywhere in the text. A missing END marker gives -1,
		// which is below any beginIndex and is rejected.
		int endIndex = text.indexOf(end);
		if (beginIndex == -1 || endIndex < beginIndex)
		{
			throw new IllegalArgumentException("No " + type + " PEM block in " + pemFile);
		}
		// The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
		// wrapped PEM lines decode directly.
		return(Base64.getMimeDecoder().decode(text.substring(beginIndex + begin.length(), endIndex)));
	}
}
