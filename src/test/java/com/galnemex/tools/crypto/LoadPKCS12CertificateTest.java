/*
 * Checks that a key store made by TestPKCS12 opens with its password, reports a private key and
 * shows alias, subject and key algorithm in its dump, and that a wrong password makes construction
 * throw.
 */
package com.galnemex.tools.crypto;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LoadPKCS12CertificateTest {

   @Test
   void loadsAndDumpsAKeyStoreAndRefusesAWrongPassword() throws Exception {
      byte[] data = TestPKCS12.build("Test Client", "secret");
      LoadPKCS12Certificate loaded = new LoadPKCS12Certificate(data, "secret");
      assertTrue(loaded.containsPrivateKey());
      // The dump comes as separate lines, so they are joined and each expected line is found by a
      // substring test.
      String dump = String.join("\n", loaded.getKeyStoreDump());
      assertTrue(dump.contains("Alias: client"));
      assertTrue(dump.contains("Subject: CN=Test Client"));
      assertTrue(dump.contains("Private key: RSA"));
      assertThrows(Exception.class, () -> new LoadPKCS12Certificate(data, "wrong"));
   }
}
