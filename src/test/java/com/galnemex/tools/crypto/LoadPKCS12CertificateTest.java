package com.galnemex.tools.crypto;

import static org.junit.jupiter.api.Assertions.*;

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
import org.junit.jupiter.api.Test;

class LoadPKCS12CertificateTest {

   @Test
   void loadsAndDumpsAKeyStoreAndRefusesAWrongPassword() throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair keyPair = generator.generateKeyPair();
      X500Name name = new X500Name("CN=Test Client");
      Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
            new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(null, null);
      keyStore.setKeyEntry("client", keyPair.getPrivate(), "secret".toCharArray(), new Certificate[] { certificate });
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      keyStore.store(data, "secret".toCharArray());

      LoadPKCS12Certificate loaded = new LoadPKCS12Certificate(data.toByteArray(), "secret");
      assertTrue(loaded.containsPrivateKey());
      String dump = String.join("\n", loaded.getKeyStoreDump());
      assertTrue(dump.contains("Alias: client"));
      assertTrue(dump.contains("Subject: CN=Test Client"));
      assertTrue(dump.contains("Private key: RSA"));
      assertThrows(Exception.class, () -> new LoadPKCS12Certificate(data.toByteArray(), "wrong"));
   }
}
