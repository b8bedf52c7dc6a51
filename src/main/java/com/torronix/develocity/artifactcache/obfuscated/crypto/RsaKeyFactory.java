/*
 * Builds an RSA public key from a modulus and public exponent through the platform KeyFactory,
 * looked up on each call. A missing provider or rejected spec throws to the caller.
 */
package com.torronix.develocity.artifactcache.obfuscated.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public final class RsaKeyFactory {

    private RsaKeyFactory() {
    }

    public static RSAPublicKey createPublicKey(BigInteger modulus, BigInteger exponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }
}
