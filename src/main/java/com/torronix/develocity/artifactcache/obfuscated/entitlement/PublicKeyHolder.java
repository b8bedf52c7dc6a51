/*
 * Builds the RSA public key from its modulus and exponent parts on first use and caches it for
 * every later call. The checked key-construction errors become IllegalStateException.
 */
package com.torronix.develocity.artifactcache.obfuscated.entitlement;

import com.torronix.develocity.artifactcache.cli.PublicKeyParts;
import com.torronix.develocity.artifactcache.obfuscated.crypto.RsaKeyFactory;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

final class PublicKeyHolder {

  private static RSAPublicKey cachedKey;

  /**
   * The method is synchronized, so concurrent first calls build the key only once. After a failure
   * cachedKey stays null, so the next call tries again.
   */
  static synchronized RSAPublicKey publicKey() {
    if (cachedKey == null) {
      try {
        cachedKey = RsaKeyFactory.createPublicKey(PublicKeyParts.modulus(), PublicKeyParts.exponent());
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException("RSA algorithm not found", e);
      } catch (InvalidKeySpecException e) {
        throw new IllegalStateException("Could not read public key", e);
      }
    }
    return cachedKey;
  }
}
