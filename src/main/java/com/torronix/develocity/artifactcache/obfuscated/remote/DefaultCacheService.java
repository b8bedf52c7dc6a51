package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.time.Clock;
import java.util.List;
import java.util.Optional;

import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.connect.ServerConnection;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;
import com.torronix.develocity.artifactcache.obfuscated.finder.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries;

/**
 * Stores and restores images over any artifact cache service.
 */
class DefaultCacheService implements CacheBackend {

    private final CacheOptions options;
    private final ArtifactCacheService service;
    private final ConsoleLogger logger;
    private final Clock clock;

    DefaultCacheService(CacheOptions options, ArtifactCacheService service, ConsoleLogger logger, Clock clock) {
        this.options = options;
        this.service = service;
        this.logger = logger;
        this.clock = clock;
    }

    @Override
    public Optional<ServerConnection> edgeLocation() {
        return service.edgeLocation();
    }

    /**
     * The requested flags as far as the cache's check-in allows them: the Artifact Cache needs the
     * local entitlement, the Setup Cache the remote one.
     */
    @Override
    public ContentFlags effectiveFlags(ContentFlags flags) {
        ArtifactCacheService.Availability availability = service.checkIn().join();
        return new ContentFlags(
            flags.localEnabled() && availability.isLocalEnabled(),
            flags.remoteEnabled() && availability.isRemoteEnabled(),
            flags.contentEnabled()
        );
    }

    @Override
    public OperationSummaries.StoreSummary startStore(String keyPrefix, ContentRoots contentRoots) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public OperationSummaries.OperationSummary startOperation(List<String> keys, OperationContext operationContext, OperationOptions operationOptions, ContentFlags effectiveFlags) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public Optional<CacheHit> lookup(List<String> keysInOrder, RestoreOperation operation) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public void close() {
        service.close();
    }
}
