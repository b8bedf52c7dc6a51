/*
 * Checks a signed RS256 JWT against one RSA public key and a fixed subject, then turns its issue
 * time, expiry time and "roles" claim into an Entitlements record. Any verification failure
 * reaches callers as a RuntimeException that wraps the library exception.
 */
package com.torronix.develocity.artifactcache.obfuscated.entitlement;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

public class EntitlementVerifier {

  static final String SUBJECT = "Develocity Artifact Cache CLI Entitlements";

  /**
   * The verifier takes this as whole seconds, so date claims are checked with a tolerance of 3600
   * seconds.
   */
  static final Duration LEEWAY = Duration.ofHours(1);

  private static final String ARTIFACT_CACHE_ROLE = "ARTIFACT_CACHE";
  private static final String SETUP_CACHE_ROLE = "SETUP_CACHE";

  private final JWTVerifier verifier;

  public EntitlementVerifier() {
    this(PublicKeyHolder.publicKey());
  }

  public EntitlementVerifier(RSAPublicKey publicKey) {
    // The private key is null because this verifier only checks signatures and never signs.
    this.verifier = JWT.require(Algorithm.RSA256(publicKey, null))
      .withSubject(SUBJECT)
      .acceptLeeway(LEEWAY.getSeconds())
      .build();
  }

  public Entitlements parse(String jwtToken) {
    DecodedJWT jwt = verify(jwtToken);

    List<String> roles = jwt.getClaim("roles").asList(String.class);

    Instant iat = jwt.getIssuedAtAsInstant();
    Instant exp = jwt.getExpiresAtAsInstant();
    // Roles match by exact string, and the two flags are set independently, so a token may grant
    // both, either or neither.
    boolean artifactCache = roles.contains(ARTIFACT_CACHE_ROLE);
    boolean setupCache = roles.contains(SETUP_CACHE_ROLE);
    return new Entitlements(iat, exp, artifactCache, setupCache);
  }

  private DecodedJWT verify(String token) {
    try {
      return verifier.verify(token);
    } catch (JWTVerificationException e) {
      throw new RuntimeException("Invalid token", e);
    }
  }

  public record Entitlements(Instant issuedAt, Instant expiresAt, boolean artifactCache, boolean setupCache) {}
}
