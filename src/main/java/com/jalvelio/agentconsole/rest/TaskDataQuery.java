/*
 * Streams serialized objects produced by a task from the local REST service and hands them to a
 * caller-supplied consumer as an iterator. The stream is read synchronously on the calling thread.
 * Any read error the iterator stored surfaces as an IndexException once the consumer returns.
 */
package com.jalvelio.agentconsole.rest;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class TaskDataQuery {
    private final UserSettings userSettings;

    public TaskDataQuery(final UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public <T extends Serializable> void consumeStream(
            final String trackingId, final String streamName, final ObjectStreamConsumer<T> consumer
    ) throws Exception {
        final int port = UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getInt(userSettings);
        final UriComponentsBuilder builder = UriComponentsBuilder.newInstance().scheme("http").host("localhost")
                .port(port).path("/v1/tasks/{task}/data/{stream}");
        final UriComponents uriComponents = builder.build();
        final URI uri = uriComponents.expand(trackingId, streamName + ".ser").encode().toUri();
        final URL url = uri.toURL();
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(60000); // 60s timeout
            // according to connection documentation, 0 read timeout means infinite
            connection.setReadTimeout(0);
            try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                // The adapter is closed first, which closes the buffered stream and throws any
                // stored read error. If consume itself threw, that close error is kept as a
                // suppressed exception.
                try (ObjectStreamToIteratorAdapter<T> iterator = new ObjectStreamToIteratorAdapter<>(inputStream)) {
                    consumer.consume(iterator);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
