/*
 * Public entry point for the cache. Two factories build the same DefaultCacheService around either
 * a directory-backed store or a remote client, each with options, a logger and a clock. Callers
 * then call startStore to begin a store under a key prefix, startOperation to begin a restore over
 * an ordered key list, and lookup to find a hit together with its manifest. effectiveFlags adjusts
 * content flags before they are passed to startOperation. The nested summary interfaces describe
 * counts, byte totals and durations, broken down by entry kind or element type and by outcome,
 * with Totals giving the overall figures.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.torronix.develocity.artifactcache.cli.exception.ManagedResource;
import com.torronix.develocity.artifactcache.obfuscated.finder.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.connect.ServerConnection;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries;

public interface CacheBackend extends ManagedResource {

  /**
   * Only the backend differs between local and remote; the options, logger and clock go to the
   * same service type.
   */
  static CacheBackend local(Path cacheDirectory, CacheOptions options, ConsoleLogger logger, Clock clock) {
    return new DefaultCacheService(options, new LocalCacheBackend(cacheDirectory), logger, clock);
  }

  /**
   * The client takes its HTTP mode and edge response timeout from options. The token, connection,
   * entitlement verifier and logger are passed straight through.
   */
  static CacheBackend remote(ServerConnection connection, String authenticationToken, CacheOptions options, EntitlementVerifier entitlementVerifier, ConsoleLogger logger, Clock clock) {
    return new DefaultCacheService(options,
      new ArtifactCacheClient(connection, authenticationToken, options.httpMode(), options.edgeResponseTimeout, entitlementVerifier, logger),
      logger, clock
    );
  }

  /**
   * Breaks store figures down per entry kind and per element type, each counted per outcome;
   * durations are per kind or type only.
   */
  interface StoreSummary extends Totals {

    long countOf(CacheEntryKind contentKind, StoreOutcome outcome);

    long countOf(ContentElementType elementType, StoreOutcome outcome);

    long bytesOf(CacheEntryKind contentKind, StoreOutcome outcome);

    long bytesOf(ContentElementType elementType, StoreOutcome outcome);

    Duration durationOf(CacheEntryKind contentKind);

    Duration durationOf(ContentElementType elementType);

    Set<ContentElementType> elementTypes();

    enum StoreOutcome {
      STARTED,
      STORED,
      EXISTING,
      FAILED
    }

  }

  /**
   * Mirrors StoreSummary for restores. It also exposes the cache path and content type, both
   * optional.
   */
  interface OperationSummary extends Totals {

    long countOf(CacheEntryKind contentKind, OperationOutcome outcome);

    long countOf(ContentElementType elementType, OperationOutcome outcome);

    long bytesOf(CacheEntryKind contentKind, OperationOutcome outcome);

    long bytesOf(ContentElementType elementType, OperationOutcome outcome);

    Duration durationOf(CacheEntryKind contentKind);

    Duration durationOf(ContentElementType elementType);

    Optional<String> cachePath();

    Optional<String> contentType();

    Set<ContentElementType> elementTypes();

    /**
     * Compared with store outcomes, restores add RESTORED, NOT_FOUND and SKIPPED in place of
     * STORED and EXISTING.
     */
    enum OperationOutcome {
      STARTED,
      RESTORED,
      NOT_FOUND,
      SKIPPED,
      FAILED
    }

  }

  /**
   * Shared aggregate of both summaries: total count, total bytes and total duration.
   */
  interface Totals {

    long count();

    long bytes();

    Duration duration();

  }

  Optional<ServerConnection> edgeLocation();

  ContentFlags effectiveFlags(ContentFlags flags);

  OperationSummaries.StoreSummary startStore(String keyPrefix, ContentRoots contentRoots);

  OperationSummaries.OperationSummary startOperation(List<String> keys, OperationContext operationContext, OperationOptions operationOptions, ContentFlags effectiveFlags);

  /**
   * An empty Optional means no key hit. A hit carries the matching key and the manifest read for
   * it.
   */
  Optional<CacheHit> lookup(List<String> keysInOrder, RestoreOperation operation);

  record CacheHit(
    String key,
    CacheManifest manifest
  ){}
}
