package com.galnemex.proxyrecorder.lib;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.IPAddress;

/**
 * Makes a TLS server certificate with a new RSA key, signed by a CA root. BouncyCastle only builds
 * the certificate; the JDK's default providers sign it and read it back.
 */
public class GenerateX509ServerCertificate
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private KeyPair keyPair = null;
	private X509Certificate certificate = null;

	/**
	 * The common name and the IP address (may be null or empty) both become subject alternative
	 * names; a common name that is an IP literal becomes an IP name.
	 */
	public void generateCertificate(String commonName, String ipAddress, X509Certificate caRootCert, RSAPrivateKey caRootKey) throws Exception
	{
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		keyPair = keyPairGenerator.generateKeyPair();

		List<GeneralName> names = new ArrayList<GeneralName>();
		names.add(new GeneralName(IPAddress.isValid(commonName) ? GeneralName.iPAddress : GeneralName.dNSName, commonName));
		if (ipAddress != null && ipAddress.length() > 0 && ipAddress.equals(commonName) == false)
		{
			names.add(new GeneralName(GeneralName.iPAddress, ipAddress));
		}

		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caRootCert, new BigInteger(64, RANDOM),
				new Date(now - 24L * 3600 * 1000), new Date(now + 365L * 24 * 3600 * 1000),
				new X500Principal("CN=" + commonName.replace(",", "\\,")), keyPair.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));

		X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caRootKey));
		certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
	}

	/**
	 * An in-memory key store with the generated key and the chain up to the CA root.
	 */
	public KeyStore getTransientKeyStore(String keyStorePassword, X509Certificate caRootCert) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("server", keyPair.getPrivate(), keyStorePassword.toCharArray(), new Certificate[] { certificate, caRootCert });
		return(keyStore);
	}
}
