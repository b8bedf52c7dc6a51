/*
 * Talks HTTP to a remote artifact cache on an edge server. It checks in to read entitlements, asks
 * which keys exist, uploads entries with PUT, finds an image by name prefix, and downloads and
 * unpacks archives. Every request goes through one Armeria WebClient, built in the constructor
 * with a bearer token and with tracing, logging and retry decorators. Each operation starts a
 * recording event, sends its request, fills and commits the event in a completion stage, then maps
 * the status code to a result or an observer callback. A 403 on check-in, an existence check or a
 * lookup stores a terminal error in fatalError, after which check-ins, existence checks and stores
 * fail at once. It also maps a content root to local store and restore directories.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.async.Futures;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.connect.ServerConnection;
import com.torronix.develocity.artifactcache.obfuscated.server.ArtifactCacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.server.TrustMode;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.events.CheckInEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.CommittableEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.ExistenceCheckEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.FetchEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.LookupEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.StoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.manifest.EntrySizes;
import com.torronix.develocity.artifactcache.obfuscated.manifest.KeyList;
import com.torronix.develocity.artifactcache.obfuscated.manifest.PrefixList;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.paths.PathUtils;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.tracing.RequestTracing;
import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;
import com.torronix.enterprise.java.storage.StorageSize;
import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.RequestOptions;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.WebClientBuilder;
import com.linecorp.armeria.client.logging.LoggingClient;
import com.linecorp.armeria.client.retry.RetryRule;
import com.linecorp.armeria.client.retry.RetryingClient;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.SplitHttpResponse;
import com.linecorp.armeria.common.stream.ByteStreamMessage;
import com.linecorp.armeria.common.stream.StreamMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

class ArtifactCacheClient implements ArtifactCacheService {

    /**
     * Request paths are relative to the endpoint URI that the WebClient is built on.
     */
    private static final String CHECK_IN_PATH = "/check-in";

    private static final String LOOKUP_LATEST_PATH = "/cache/lookup-latest";

    private static final String CHECK_EXISTENCE_PATH = "/cache/check-existence";

    /**
     * A cache key is appended as it is, so key abc becomes /cache/abc for both the PUT and the GET
     * of that entry.
     */
    private static final String CACHE_PATH_PREFIX = "/cache/";

    private static final int OK_STATUS = 200;

    private static final int NOT_FOUND_STATUS = 404;

    private static final int FORBIDDEN_STATUS = 403;

    private static final int PAYLOAD_TOO_LARGE_STATUS = 413;

    /**
     * Read from a successful existence-check response; its value is a byte count that is turned
     * into a StorageSize.
     */
    public static final String MAX_ENTRY_SIZE_HEADER = "X-Max-Entry-Size-Bytes";

    /**
     * Set on a lookup response to name the entry that matched; when it is absent, the restored
     * entry is named unknown-name.
     */
    public static final String MATCHED_IMAGE_KEY_HEADER = "X-Matched-Image-Key";

    /**
     * Shared across all calls and threads, this holds the first token rejection. Once it is set,
     * check-in, existence checks and stores return a failed future carrying it instead of sending
     * a request.
     */
    private final AtomicReference<Throwable> fatalError = new AtomicReference<>();

    private final ServerConnection edgeLocation;

    private final WebClient client;

    /**
     * The client factory built for this client, or null when the default factory is kept; close()
     * releases it.
     */
    @Nullable
    private final AutoCloseable closeable;

    private final EntitlementVerifier tokenVerifier;

    private final ConsoleLogger consoleLogger;

    ArtifactCacheClient(
        ServerConnection edgeLocation,
        String accessToken,
        HttpMode httpMode,
        Duration edgeResponseTimeout,
        EntitlementVerifier tokenVerifier,
        ConsoleLogger consoleLogger
    ) {
        this.edgeLocation = edgeLocation;
        // The cache endpoint is resolved from the connection's configuration under the name
        // artifact-cache. The factory in the handle is kept only so that close() can release it.
        ClientHandle handle = createClientHandle(
            edgeLocation.configuration().resolve("artifact-cache"),
            accessToken,
            httpMode,
            edgeResponseTimeout
        );
        this.client = handle.client();
        this.closeable = handle.closeable();
        this.tokenVerifier = tokenVerifier;
        this.consoleLogger = consoleLogger;
    }

    @Override
    public Optional<ServerConnection> edgeLocation() {
        return Optional.of(edgeLocation);
    }

    private static ClientHandle createClientHandle(
        ArtifactCacheEndpoint cacheEndpoint,
        String accessToken,
        HttpMode httpMode,
        Duration edgeResponseTimeout
    ) {
        // Retries any of HEAD, GET, PUT and POST after a 5xx status, an UNKNOWN status, a timeout,
        // or a request the server did not process, waiting with backoff between attempts.
        RetryRule rule = RetryRule
            .builder(HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT, HttpMethod.POST)
            .onServerErrorStatus()
            .onStatus(HttpStatus.UNKNOWN)
            .onTimeoutException()
            .onUnprocessed()
            .thenBackoff();
        // Every request carries the bearer token and, under the rule above, is sent at most three
        // times.
        WebClientBuilder builder = WebClient.builder(cacheEndpoint.uri)
            .addHeader("Authorization", "Bearer " + accessToken)
            .decorator(RequestTracing.standard())
            .decorator(LoggingClient.newDecorator())
            .decorator(
                RetryingClient.builder(rule)
                    .maxTotalAttempts(3)
                    // 0 disables the per-attempt timeout; only the overall response timeout applies
                    .responseTimeoutMillisForEachAttempt(0)
                    .newDecorator()
            )
            .maxResponseLength(0L) // 0 means no response length limit
            .responseTimeout(edgeResponseTimeout);
        // The User-Agent header is added only when a version can be loaded; otherwise none is set
        // here.
        VersionLoader.version().ifPresent(version -> builder.addHeader("User-Agent", "develocity-artifact-cache/" + version));
        // A null factory means the builder keeps its default factory, and nothing is stored for
        // close() to release.
        @Nullable ClientFactory factory = createClientFactory(httpMode, cacheEndpoint.trustMode);
        if (factory != null) {
            builder.factory(factory);
        }
        return new ClientHandle(builder.build(), factory);
    }

    /**
     * HTTP2_PRIOR_KNOWLEDGE opens HTTP/2 with the connection preface and no ALPN. HTTP1_PREFERRED
     * forces HTTP/1. HTTP1_COMPATIBILITY returns null so the default factory is kept, unless the
     * trust mode accepts any certificate.
     */
    private static @Nullable ClientFactory createClientFactory(HttpMode httpMode, TrustMode trustMode) {
        return switch (httpMode) {
            case HTTP2_PRIOR_KNOWLEDGE -> trustMode.configure(ClientFactory.builder())
                .useHttp2WithoutAlpn(true)
                .useHttp2Preface(true)
                .preferHttp1(false)
                .build();
            case HTTP1_PREFERRED -> trustMode.configure(ClientFactory.builder()).preferHttp1(true).useHttp2WithoutAlpn(false).build();
            case HTTP1_COMPATIBILITY -> trustMode == TrustMode.SYSTEM_DEFAULT ? null : trustMode.configure(ClientFactory.builder()).build();
        };
    }

    /**
     * Pairs the built client with the factory it owns, so the constructor can set both final
     * fields from one call.
     */
    private record ClientHandle(WebClient client, @Nullable AutoCloseable closeable) {}

    /**
     * A missing header gives an empty Optional; a header of 1048576 gives a StorageSize of 1048576
     * bytes. If the header repeats, getLastLong takes the last value.
     */
    private static Optional<StorageSize> parseMaxEntrySize(AggregatedHttpResponse response, String header) {
        return Optional.ofNullable(response.headers().getLastLong(header)).map(StorageSize::ofBytes);
    }

    @Override
    public CompletableFuture<Availability> checkIn() {
        // Fails fast with the remembered terminal error, so no request is sent with a rejected
        // token.
        @Nullable Throwable error = fatalError.get();
        if (error != null) {
            return Futures.failedFuture(error);
        }
        CheckInEvent event = new CheckInEvent();
        // The event is begun before sending, so it spans the whole round trip; requestOptionsFor
        // adds tracing only if the event will be committed.
        event.begin();
        HttpRequest request = HttpRequest.builder().method(HttpMethod.GET).path(CHECK_IN_PATH).build();
        return client
            .execute(request, requestOptionsFor(event))
            .aggregate()
            .thenApply(response -> {
                // Checked before the status test, so a 403 throws the terminal error and marks the
                // client instead of falling into the generic unexpected-code error.
                rejectIfForbidden(response);
                if (response.status().code() == OK_STATUS) {
                    // The body is handed to the verifier, which yields the issue and expiry times
                    // and the two availability flags; these are also copied into the event.
                    EntitlementVerifier.Entitlements entitlements = tokenVerifier.parse(response.contentUtf8());
                    event.issuedAt = entitlements.issuedAt().toEpochMilli();
                    event.expiresAt = entitlements.expiresAt().toEpochMilli();
                    event.artifactCache = entitlements.artifactCache();
                    event.setupCache = entitlements.setupCache();
                    return new Availability(entitlements.artifactCache(), entitlements.setupCache());
                } else {
                    // Thrown inside thenApply, so the returned future completes exceptionally; the
                    // event is still committed below.
                    throw new ArtifactCacheException("Unexpected response code when checking in with Edge node: %d %s".formatted(response.status().code(), response.headers()));
                }
            }).whenComplete((result, failure) -> {
                // Runs whether the check-in succeeded or failed, and commits only when the event
                // is enabled.
                if (event.shouldCommit()) {
                    event.commit();
                }
            });
    }

    @Override
    public CompletableFuture<ExistenceResult> checkExistence(List<String> cacheKeys) {
        @Nullable Throwable error = fatalError.get();
        if (error != null) {
            return Futures.failedFuture(error);
        }
        ExistenceCheckEvent event = new ExistenceCheckEvent();
        // The number of requested keys is fixed here; found and missing are derived once the
        // response arrives.
        event.requested = cacheKeys.size();
        event.begin();
        // All keys go in one POST as a JSON body built by KeyList, however long the list is.
        HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.POST)
            .path(CHECK_EXISTENCE_PATH)
            .content(MediaType.JSON_UTF_8, KeyList.of(cacheKeys).json())
            .build();
        return client
            .execute(request, requestOptionsFor(event))
            .aggregate()
            .thenApply(response -> {
                rejectIfForbidden(response);
                if (response.status().code() == OK_STATUS) {
                    // The JSON body is read into EntrySizes, whose entry sizes form the result
                    // together with the optional max entry size header.
                    EntrySizes entrySizes = JsonMapper.fromJson(response.contentUtf8(), EntrySizes.class);
                    return new ExistenceResult(
                        entrySizes.entrySizes(),
                        parseMaxEntrySize(response, MAX_ENTRY_SIZE_HEADER)
                    );
                } else {
                    // Set before throwing, so the event records the failure even though this stage
                    // does not return.
                    event.failed = true;
                    throw new ArtifactCacheException("Unexpected response code when checking for existing entries: %d %s".formatted(response.status().code(), response.headers()));
                }
            }).whenComplete((result, failure) -> {
                if (event.shouldCommit()) {
                    // ORed, so a failure already recorded stays set, and any exception, whether
                    // from the request, a 403 or JSON parsing, also counts.
                    event.failed |= failure != null;
                    // Worked example: 5 keys requested and 3 entries returned gives found 3 and
                    // missing 2. On failure the result is null and both stay unset.
                    if (result != null) {
                        event.found = result.entries().size();
                        event.missing = event.requested - event.found;
                    }
                    event.commit();
                }
            });
    }

    /**
     * Throws only for 403; any other status returns, so the caller's own status check decides.
     */
    private void rejectIfForbidden(AggregatedHttpResponse response) {
        if (response.status().code() == FORBIDDEN_STATUS) {
            markTokenRejected();
        }
    }

    // Remembers the first rejection so later calls fail fast, then throws it.
    private void markTokenRejected() {
        TerminalArtifactCacheException error = new TerminalArtifactCacheException("Authentication token was rejected");
        // compareAndSet keeps the first error if two rejections race, but each caller still throws
        // its own new instance.
        fatalError.compareAndSet(null, error);
        throw error;
    }

    @Override
    public CompletableFuture<Boolean> storeContent(String cacheKey, String content, StoreOperation.StoreEntry storeObserver) {
        // The text is encoded to bytes first, so the exact length is known for Content-Length;
        // these uploads are flagged as manifests.
        byte[] data = ContentCodec.encode(content);
        return store(true, cacheKey, StreamMessage.of(HttpData.wrap(data)), data.length, storeObserver);
    }

    @Override
    public CompletableFuture<Boolean> storeFile(String cacheKey, Path contentFile, long contentLength, StoreOperation.StoreEntry storeObserver) {
        // The file is streamed rather than read into memory, so the caller must supply its length;
        // the upload is not flagged as a manifest.
        return store(false, cacheKey, StreamMessage.of(contentFile), contentLength, storeObserver);
    }

    /**
     * Shared upload path: a single PUT of the streamed body to /cache/<key>, recorded in a
     * StoreEvent, with the observer told the outcome. The boolean is true only for a 200 reply.
     */
    private CompletableFuture<Boolean> store(boolean manifest, String cacheKey, StreamMessage<HttpData> message, long contentLength, StoreOperation.StoreEntry storeObserver) {
        @Nullable Throwable error = fatalError.get();
        if (error != null) {
            return Futures.failedFuture(error);
        }
        // Content-Length is set from the caller's length because the body is a stream whose size
        // the request cannot know by itself.
        HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.PUT)
            .path(CACHE_PATH_PREFIX + cacheKey)
            .header("Content-Length", String.valueOf(contentLength))
            .content(MediaType.OCTET_STREAM, message)
            .build();
        StoreEvent event = new StoreEvent();
        event.begin();
        return client
            .execute(request, requestOptionsFor(event))
            .aggregate()
            .whenComplete((response, failure) -> {
                // Recording runs before the status mapping and sees both outcomes. On a transport
                // failure the response is null, and the short-circuit in the failed flag keeps it
                // from being read.
                if (event.shouldCommit()) {
                    event.cacheKey = cacheKey;
                    event.manifest = manifest;
                    event.contentLength = contentLength;
                    event.failed = (failure != null) || response.status().code() != OK_STATUS;
                    event.commit();
                }
            })
            .thenApply(response -> switch (response.status().code()) {
                case OK_STATUS -> {
                    storeObserver.markStored(contentLength);
                    yield true;
                }
                // 413 reports the refused size in the message; for example, a 2048-byte upload is
                // reported with StorageSize.ofBytes(2048).
                case PAYLOAD_TOO_LARGE_STATUS -> {
                    if (manifest) {
                        storeObserver.markFailed("Image is too large: " + StorageSize.ofBytes(contentLength));
                    } else {
                        storeObserver.markFailed("Content is too large: " + StorageSize.ofBytes(contentLength));
                    }
                    yield false;
                }
                // Any other status, including 403, fails the observer with the code and headers
                // instead of throwing, so the future completes with false.
                default -> {
                    if (manifest) {

                        reportStoreFailure(response, storeObserver);
                    } else {

                        reportStoreFailureDetail(response, storeObserver);
                    }
                    yield false;
                }
            });
    }

    @Override
    public CompletableFuture<Optional<ResolvedEntry>> lookupLatest(List<String> manifestNames, RestoreOperation.RestoreEntry restoreObserver) {
        // Each name gets a trailing hyphen before it is sent as a prefix, so names linux and macos
        // are sent as linux- and macos-.
        HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.POST)
            .path(LOOKUP_LATEST_PATH)
            .content(
                MediaType.JSON_UTF_8,
                // each manifest name is looked up as a key prefix
                PrefixList.create(manifestNames.stream().map(name -> name + "-").toList()).json()
            )
            .build();
        // The same list joined by commas, such as linux,macos, is used for the event and for the
        // 403 message.
        String joinedNames = String.join(",", manifestNames);
        LookupEvent event = new LookupEvent();
        event.begin();
        return client
            .execute(request, requestOptionsFor(event))
            .aggregate()
            .whenComplete((response, error) -> {
                // The event records the matched key and body length of any response, and counts
                // every non-200 reply, including 404, as failed.
                if (event.shouldCommit()) {
                    event.manifestNames = joinedNames;
                    if (response != null) {
                        Optional.ofNullable(response.headers().get(MATCHED_IMAGE_KEY_HEADER)).ifPresent(key -> {
                            event.matchedKey = key;
                        });
                        event.contentLength = response.content().length();
                        event.failed = response.status().code() != OK_STATUS;
                    } else {
                        event.failed = true;
                    }
                    event.commit();
                }
            })
            .thenApplyAsync(response -> switch (response.status().code()) {
                // The mapping is applied with thenApplyAsync, so the decoding below runs as a
                // separate asynchronous task.
                case OK_STATUS -> {
                    // try-with-resources closes the body data once it has been decoded; the size
                    // passed to the observer is the body length in bytes.
                    try (HttpData data = response.content()) {
                        restoreObserver.markRestored(data.length());
                        String matchedKey = Optional.ofNullable(response.headers().get(MATCHED_IMAGE_KEY_HEADER)).orElse("unknown-name");
                        String content = ContentCodec.decode(data.array());
                        yield Optional.of(new ResolvedEntry(matchedKey, content));
                    }
                }
                // The observer is told first because markTokenRejected throws; the yield after it
                // is never reached, and the future fails with the terminal error.
                case FORBIDDEN_STATUS -> {
                    restoreObserver.markFailed("Unauthorized access to remote cache. Could not restore image: " + joinedNames);

                    markTokenRejected();
                    yield Optional.empty();
                }
                // 404 is reported to the observer as not found rather than as a failure, and
                // yields an empty result.
                case NOT_FOUND_STATUS -> {
                    restoreObserver.markNotFound();
                    yield Optional.empty();
                }
                default -> {
                    reportRestoreFailure(response, restoreObserver);
                    yield Optional.empty();
                }
            });
    }

    @Override
    public CompletableFuture<Boolean> restore(String cacheKey, Path contentRoot, RestoreOperation.RestoreEntry restoreObserver, String debugRelativePath, Executor extractionExecutor) {
        HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.GET)
            .path(CACHE_PATH_PREFIX + cacheKey)
            .build();
        FetchEvent event = new FetchEvent();
        event.begin();
        // split() separates the headers from a body stream, so the status can be checked before
        // any body byte is read.
        SplitHttpResponse response = client
            .execute(request, requestOptionsFor(event))
            .split();
        return response
            .headers()
            .whenComplete((headers, error) -> {
                // Event fields are filled when the headers arrive, but the event is committed only
                // after extraction ends; the recorded length is the one the headers declare.
                if (event.shouldCommit()) {
                    event.cacheKey = cacheKey;
                    event.failed = error != null || headers.status().code() != OK_STATUS;
                    if (!event.failed) {
                        event.contentLength = headers.contentLength();
                    }
                }
            })
            .thenCompose(headers -> switch (headers.status().code()) {
                // The body is read as a blocking InputStream, so unpacking runs on the given
                // executor rather than in the response callback.
                case OK_STATUS ->

                    CompletableFuture
                        .supplyAsync(() -> extractArchive(response.body(), contentRoot, restoreObserver, headers, debugRelativePath), extractionExecutor);
                case NOT_FOUND_STATUS -> {
                    // The unread body is aborted so that its stream is not left open.
                    response.body().abort();
                    restoreObserver.markNotFound();
                    yield CompletableFuture.completedFuture(false);
                }
                default -> {
                    response.body().abort();
                    reportRestoreHeaderFailure(headers, restoreObserver);
                    yield CompletableFuture.completedFuture(false);
                }
            })
            .whenComplete((result, error) -> {
                // Commits after both the header stage and any extraction, whether they succeed or
                // fail.
                if (event.shouldCommit()) {
                    event.commit();
                }
            });
    }

    /**
     * Unpacks the whole body under contentRoot and only then reports the header's content length
     * as restored. An IOException is rethrown unchecked so the supplier can pass it on and the
     * future fails.
     */
    private static boolean extractArchive(
        ByteStreamMessage responseStream,
        Path contentRoot,
        RestoreOperation.RestoreEntry restoreObserver,
        ResponseHeaders responseHeaders,
        String debugRelativePath
    ) {
        try (InputStream stream = responseStream.toInputStream()) {

            Extractor.unpack(stream, contentRoot, debugRelativePath);
            restoreObserver.markRestored(responseHeaders.contentLength());
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Path resolveArchivePath(Path contentRoot, String archiveName) {
        // Archives go under the store directory; for example, root /work and name a.tar give
        // /work/.develocity/artifact-cache/store/a.tar.
        return storeDirectory(contentRoot).resolve(archiveName);
    }

    @Override
    public Path resolveRestorePath(Path contentRoot, String subPath) {
        // Restored files are placed under the restore directory, which is created on demand.
        return restoreDirectory(contentRoot).resolve(subPath);
    }

    @Override
    public Path resolveImagePath(Path contentRoot) {
        // The restored image file has a fixed name inside the restore directory.
        return restoreDirectory(contentRoot).resolve("artifact-cache-image.bin");
    }

    /**
     * Both store reporters and both restore reporters below build the same message from the status
     * code and the full headers.
     */
    private static void reportStoreFailure(AggregatedHttpResponse response, StoreOperation.StoreEntry observer) {
        observer.markFailed(
            "Unexpected response code: %d, (%s)".formatted(response.status().code(), response.headers())
        );
    }

    private static void reportStoreFailureDetail(AggregatedHttpResponse response, StoreOperation.StoreEntry observer) {
        observer.markFailed("Unexpected response code: %d, (%s)".formatted(response.status().code(), response.headers()));
    }

    private static void reportRestoreFailure(AggregatedHttpResponse response, RestoreOperation.RestoreEntry observer) {
        ResponseHeaders headers = response.headers();
        observer.markFailed("Unexpected response code: %d, (%s)".formatted(headers.status().code(), headers));
    }

    private static void reportRestoreHeaderFailure(ResponseHeaders responseHeaders, RestoreOperation.RestoreEntry observer) {
        observer.markFailed("Unexpected response code: %d, (%s)".formatted(responseHeaders.status().code(), responseHeaders));
    }

    /**
     * When the event will not be committed, default options are used and no tracing is attached.
     */
    private static RequestOptions requestOptionsFor(CommittableEvent event) {
        return event.shouldCommit() ? RequestTracing.applyTo(RequestOptions.builder(), event).build() : RequestOptions.of();
    }

    private static Path storeDirectory(Path contentRoot) {
        return cacheDirectory(contentRoot, "store");
    }

    private static Path restoreDirectory(Path contentRoot) {
        return cacheDirectory(contentRoot, "restore");
    }

    /**
     * Builds <contentRoot>/.develocity/artifact-cache/<directory> and hands PathUtils a callback
     * that creates it with Files.createDirectories, which also succeeds when the directory already
     * exists.
     */
    static Path cacheDirectory(Path contentRoot, String directory) {
        return PathUtils.withDirectory(
            contentRoot.resolve(".develocity/artifact-cache").resolve(directory),
            path -> Unchecked.call(() -> Files.createDirectories(path))
        );
    }

    @Override
    public void close() {
        // Closes only a factory this client built; when the default factory is in use, there is
        // nothing to close here.
        if (closeable != null) {
            ArtifactCacheException.run(closeable::close);
        }
    }

}
