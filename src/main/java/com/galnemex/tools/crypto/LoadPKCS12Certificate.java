/*
 * Loads PKCS#12 file data into a key store with a password and answers questions about its
 * entries. The password is kept as a char array and used both to load the store and later to read
 * keys in getKeyStoreDump(), so that same password must also open every key entry.
 * containsPrivateKey() and getKeyStoreDump() walk the aliases in the order the key store
 * enumerates them.
 */
package com.galnemex.tools.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A PKCS#12 key store loaded from its file data; a wrong password throws.
 */
public class LoadPKCS12Certificate {

   private final KeyStore keyStore;
   private final char[] password;

   public LoadPKCS12Certificate(byte[] pkcs12FileData, String password) throws GeneralSecurityException, IOException {
      // getPassword() returns this same array, not a copy, so a caller that clears it also affects
      // getKeyStoreDump().
      this.password = password.toCharArray();
      this.keyStore = KeyStore.getInstance("PKCS12");
      this.keyStore.load(new ByteArrayInputStream(pkcs12FileData), this.password);
   }

   public KeyStore getKeyStore() {
      return this.keyStore;
   }

   public char[] getPassword() {
      return this.password;
   }

   public boolean containsPrivateKey() throws GeneralSecurityException {
      for( String alias : Collections.list(this.keyStore.aliases()) ) {
         // Only private key entries count, so a store holding nothing but trusted certificates
         // gives false.
         if( this.keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class) ) {
            return true;
         }
      }
      return false;
   }

   // A few lines per entry: alias, subject, issuer, validity, key algorithm
   public List<String> getKeyStoreDump() throws GeneralSecurityException {
      List<String> dump = new ArrayList<>();
      for( String alias : Collections.list(this.keyStore.aliases()) ) {
         dump.add("Alias: " + alias);
         Certificate certificate = this.keyStore.getCertificate(alias);
         // Non-X.509 certificates, or entries without a certificate, produce only the alias line
         // plus the key line for key entries.
         if( certificate instanceof X509Certificate ) {
            X509Certificate x509Certificate = (X509Certificate) certificate;
            dump.add("  Subject: " + x509Certificate.getSubjectX500Principal());
            dump.add("  Issuer: " + x509Certificate.getIssuerX500Principal());
            dump.add("  Valid from " + x509Certificate.getNotBefore() + " until " + x509Certificate.getNotAfter());
         }
         if( this.keyStore.isKeyEntry(alias) ) {
            Key key = this.keyStore.getKey(alias, this.password);
            dump.add("  Private key: " + key.getAlgorithm());
         }
      }
      return dump;
   }
}
