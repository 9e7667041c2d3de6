package com.jalvelio.agentconsole.rest;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.stream.XMLInputFactory;

import org.apache.log4j.Logger;
import org.springframework.web.util.UriComponentsBuilder;

public class RestQuery {
    private static final Logger log = Logger.getLogger(RestQuery.class);
    private final UserSettings userSettings;

    public RestQuery(final UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public UriComponentsBuilder uri() {
        final int port = UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getInt(userSettings);
        return UriComponentsBuilder.newInstance().scheme("http").host("localhost").port(port).path("/v1/");
    }

    public <T> T execute(final URI uri, final Class<T> clazz) {
        try {
            final URL url = uri.toURL();
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/xml");
                // Connecting is capped at 60000 ms, but reading has no limit, so a slow reply
                // blocks the calling thread indefinitely.
                connection.setConnectTimeout(60000); // 60s timeout
                // according to connection documentation, 0 read timeout means infinite
                connection.setReadTimeout(0);
                // A new JAXBContext is built on every call, from the single class passed in.
                final JAXBContext context = JAXBContext.newInstance(clazz);
                try (InputStream xml = connection.getInputStream()) {
                    // parse without DTDs or external entities
                    final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
                    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                    return (T) context.createUnmarshaller().unmarshal(inputFactory.createXMLStreamReader(xml));
                }
            } finally {
                // This runs after the try-with-resources has closed the input stream, and it
                // releases the connection even when unmarshalling fails.
                connection.disconnect();
            }
        } catch (final Exception ex) {
            log.error("Failed to perform rest query", ex);
            throw new RestRequestException(uri, ex);
        }
    }
}
