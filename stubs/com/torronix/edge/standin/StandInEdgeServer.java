// Stand-in for the servers the remote cache talks to, which can't be had here: a Develocity server
// answering the connection attempt with its Edge node, and that Edge node's artifact-cache HTTP
// API. It stands for the licence server too, so its check-in always refuses: the token it answers
// with is signed by no key.
package com.torronix.edge.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.SessionProtocol;
import com.linecorp.armeria.common.stream.StreamMessage;
import com.linecorp.armeria.server.Server;
import com.linecorp.armeria.server.annotation.Blocking;
import com.linecorp.armeria.server.annotation.Get;
import com.linecorp.armeria.server.annotation.Param;
import com.linecorp.armeria.server.annotation.Post;
import com.linecorp.armeria.server.annotation.Put;

/**
 * Serves, on a loopback port, {@code GET /edges} (the Edge list of a connection attempt, naming
 * this server itself as the Edge) and, under {@code /artifact-cache}, the Edge API: check-in,
 * check-existence, lookup-latest and PUT and GET of {@code /cache/{key}}, keeping each entry as a
 * file named by its key in the blob directory. A request without the bearer access key it was
 * started with gets 403.
 */
@Blocking
public final class StandInEdgeServer {

    private static final long MAX_ENTRY_SIZE_BYTES = 1L << 30;

    private final Path blobDirectory;

    private StandInEdgeServer(Path blobDirectory) {
        this.blobDirectory = blobDirectory;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: " + StandInEdgeServer.class.getName() + " <port> <blob directory> <access key>");
            System.exit(2);
        }
        Server server = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        server.closeOnJvmShutdown();
        System.out.println("Stand-in Edge listening on http://localhost:" + server.activeLocalPort());
    }

    /**
     * Starts the server on the loopback port (0 for any free one) and returns it running.
     */
    public static Server start(int port, Path blobDirectory, String accessKey) throws IOException {
        Files.createDirectories(blobDirectory);
        Server server = Server.builder()
            .localPort(port, SessionProtocol.HTTP)
            .maxRequestLength(0)
            .service("/edges", (context, request) -> HttpResponse.ofJson(Map.of("edges", List.of(Map.of(
                "id", "stand-in", "name", "Stand-in Edge", "url", "http://" + request.authority(), "available", true)))))
            .annotatedService("/artifact-cache", new StandInEdgeServer(blobDirectory))
            .decorator((delegate, context, request) -> ("Bearer " + accessKey).equals(request.headers().get("Authorization"))
                ? delegate.serve(context, request)
                : HttpResponse.of(HttpStatus.FORBIDDEN))
            .build();
        server.start().join();
        return server;
    }

    /**
     * A JWT-shaped token granting both caches, whose signature is random bytes.
     */
    @Get("/check-in")
    public HttpResponse checkIn() {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        long now = Instant.now().getEpochSecond();
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\"}";
        String claims = "{\"roles\":[\"ARTIFACT_CACHE\",\"SETUP_CACHE\"],\"iat\":%d,\"exp\":%d}".formatted(now, now + 3600);
        byte[] signature = new byte[256];
        new SecureRandom().nextBytes(signature);
        return HttpResponse.of(String.join(".", base64.encodeToString(header.getBytes(StandardCharsets.UTF_8)),
            base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)), base64.encodeToString(signature)));
    }

    @Post("/cache/check-existence")
    public HttpResponse checkExistence(JsonNode keyList) throws IOException {
        Map<String, Long> entrySizes = new LinkedHashMap<>();
        for (JsonNode key : keyList.path("keys")) {
            Path blob = blobDirectory.resolve(key.asText());
            if (Files.isRegularFile(blob)) {
                entrySizes.put(key.asText(), Files.size(blob));
            }
        }
        return HttpResponse.ofJson(ResponseHeaders.builder(HttpStatus.OK).contentType(MediaType.JSON_UTF_8)
            .add("X-Max-Entry-Size-Bytes", String.valueOf(MAX_ENTRY_SIZE_BYTES)).build(), Map.of("entrySizes", entrySizes));
    }

    /**
     * The newest entry whose key starts with the first prefix that has one; 404 when none has.
     */
    @Post("/cache/lookup-latest")
    public HttpResponse lookupLatest(JsonNode prefixList) throws IOException {
        for (JsonNode prefix : prefixList.path("prefixes")) {
            try (Stream<Path> blobs = Files.list(blobDirectory)) {
                Optional<Path> newest = blobs
                    .filter(blob -> blob.getFileName().toString().startsWith(prefix.asText()))
                    .max(Comparator.comparing(StandInEdgeServer::modified).thenComparing(Path::getFileName));
                if (newest.isPresent()) {
                    return HttpResponse.of(ResponseHeaders.builder(HttpStatus.OK).contentType(MediaType.OCTET_STREAM)
                        .add("X-Matched-Image-Key", newest.get().getFileName().toString()).build(), HttpData.wrap(Files.readAllBytes(newest.get())));
                }
            }
        }
        return HttpResponse.of(HttpStatus.NOT_FOUND);
    }

    /**
     * Writes the body to a hidden file first and moves it into place when complete.
     */
    @Put("/cache/{key}")
    public HttpResponse store(@Param("key") String key, HttpRequest request) throws IOException {
        Path upload = Files.createTempFile(blobDirectory, ".upload-", ".part");
        request.writeTo(object -> object instanceof HttpData data ? data : HttpData.empty(), upload).join();
        Files.move(upload, blobDirectory.resolve(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return HttpResponse.of(HttpStatus.OK);
    }

    @Get("/cache/{key}")
    public HttpResponse fetch(@Param("key") String key) throws IOException {
        Path blob = blobDirectory.resolve(key);
        if (!Files.isRegularFile(blob)) {
            return HttpResponse.of(HttpStatus.NOT_FOUND);
        }
        return HttpResponse.of(ResponseHeaders.builder(HttpStatus.OK).contentType(MediaType.OCTET_STREAM)
            .contentLength(Files.size(blob)).build(), StreamMessage.of(blob));
    }

    private static Instant modified(Path blob) {
        try {
            return Files.getLastModifiedTime(blob).toInstant();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
