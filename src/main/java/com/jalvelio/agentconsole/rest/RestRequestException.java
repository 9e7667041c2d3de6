/*
 * Unchecked exception that keeps the URI of the failed request next to its cause.
 */
package com.jalvelio.agentconsole.rest;

import java.net.URI;

public class RestRequestException extends RuntimeException {
    private final URI uri;

    public RestRequestException(final URI uri, final Throwable cause) {
        super(cause);
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }
}
