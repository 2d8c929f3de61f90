/*
 * Produces the serialized bytes of a PKCS#12 key store for tests, generating a fresh RSA key pair
 * and self-signed certificate on every call, so no fixed key material is kept in the test sources.
 */
package com.galnemex.tools.crypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: a PKCS#12 key store, built at run time, holding the alias "client" with an RSA key
 * and a self-signed certificate for the common name.
 */
public class TestPKCS12 {

   public static byte[] build(String commonName, String password) throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair keyPair = generator.generateKeyPair();
      X500Name name = new X500Name("CN=" + commonName);
      long now = System.currentTimeMillis();
      // Subject and issuer are the same name, which makes the certificate self-signed; validity
      // starts one minute back so small clock skew cannot make it not yet valid, and ends one day
      // (86400000 ms) ahead.
      Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
            new Date(now - 60000L), new Date(now + 86400000L), name, keyPair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      // Loading from a null stream initialises an empty key store, which must happen before any
      // entry can be set.
      keyStore.load(null, null);
      // The same password protects the key entry and the store itself, so a loader given one
      // password can open both.
      keyStore.setKeyEntry("client", keyPair.getPrivate(), password.toCharArray(), new Certificate[] { certificate });
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      keyStore.store(data, password.toCharArray());
      return data.toByteArray();
   }
}
