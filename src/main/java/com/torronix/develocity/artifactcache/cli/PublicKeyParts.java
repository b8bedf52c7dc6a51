/*
 * Hands out the fixed modulus and exponent as BigIntegers.
 */
package com.torronix.develocity.artifactcache.cli;

import java.math.BigInteger;

/**
 * The public key that entitlement tokens are checked against. The maker's key is not part of these
 * sources: the modulus here is a placeholder, a fixed number derived from a constant, whose factors
 * nobody knows, so nobody holds a private key for it and no token verifies against it.
 */
public final class PublicKeyParts {

    /**
     * Computed once at class load: 2^2047 plus 1,000,003 is odd and 2048 bits long, and every call
     * to modulus returns this same instance.
     */
    private static final BigInteger PLACEHOLDER_MODULUS = BigInteger.TWO.pow(2047).add(BigInteger.valueOf(1_000_003));

    private PublicKeyParts() {
    }

    public static BigInteger modulus() {
        return PLACEHOLDER_MODULUS;
    }

    public static BigInteger exponent() {
        return BigInteger.valueOf(65537);
    }
}
