package com.torronix.develocity.artifactcache.obfuscated.tracing;

import java.util.function.Function;

import com.linecorp.armeria.client.HttpClient;
import com.linecorp.armeria.client.RequestOptionsBuilder;
import com.torronix.develocity.artifactcache.obfuscated.events.CommittableEvent;

/**
 * Ties requests to the Edge to their JFR events.
 */
public final class RequestTracing {

    private RequestTracing() {
    }

    public static Function<? super HttpClient, ? extends HttpClient> standard() {
        return delegate -> delegate;
    }

    public static RequestOptionsBuilder applyTo(RequestOptionsBuilder builder, CommittableEvent event) {
        return builder;
    }
}
