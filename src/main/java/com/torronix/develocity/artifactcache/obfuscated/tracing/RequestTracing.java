/*
 * An event travels on a request as a context attribute, and a client decorator fills it in;
 * requests that carry no event pass through untouched. The event must be attached with applyTo
 * when the request is built, or standard() never sees it.
 */
package com.torronix.develocity.artifactcache.obfuscated.tracing;

import java.util.function.Function;

import com.linecorp.armeria.client.HttpClient;
import com.linecorp.armeria.client.RequestOptionsBuilder;
import com.linecorp.armeria.common.logging.RequestLogProperty;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.CommittableEvent;

import io.netty.util.AttributeKey;

/**
 * Ties requests to the Edge to their JFR events: a request given an event by {@link #applyTo}
 * fills the event's method, path, attempts and last status code as it passes the
 * {@link #standard()} decorator, once per attempt.
 */
public final class RequestTracing {

    /**
     * Keyed to this class, so it cannot clash with other attributes named EVENT.
     */
    private static final AttributeKey<CommittableEvent> EVENT = AttributeKey.valueOf(RequestTracing.class, "EVENT");

    private RequestTracing() {
    }

    public static Function<? super HttpClient, ? extends HttpClient> standard() {
        return delegate -> (context, request) -> {
            @Nullable CommittableEvent event = context.attr(EVENT);
            if (event != null) {
                event.method = request.method().name();
                event.path = request.path();
                // Every pass through this decorator adds one, and method and path reflect the
                // latest pass.
                event.attempts++;
                // The status is set later, when the response headers arrive. A later attempt's
                // code overwrites an earlier one's, and the code stays unset if no response comes.
                context.log().whenAvailable(RequestLogProperty.RESPONSE_HEADERS)
                    .thenAccept(log -> event.statusCode = log.responseHeaders().status().code());
            }
            return delegate.execute(context, request);
        };
    }

    public static RequestOptionsBuilder applyTo(RequestOptionsBuilder builder, CommittableEvent event) {
        return builder.attr(EVENT, event);
    }
}
