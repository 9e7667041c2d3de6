/*
 * Holds the settings for streaming backup connections and builds a new, unopened connection for
 * each request, so every open or reconnect of the target gets its own connection.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.spcomms.SpConnectionBuilder;
import com.jalvelio.util.stream.ProgressSource;

public class SsStreamingBackupConnectionProvider {
    private final Logger logger;
    private final boolean useSsl;
    private final SpConnectionBuilder connectionBuilder;
    /**
     * Passed to each connection, where it feeds the keep-alive stream that wraps the output.
     */
    private final ProgressSource payloadCreationProgress;

    public SsStreamingBackupConnectionProvider(Logger logger, boolean useSsl, SpConnectionBuilder connectionBuilder, ProgressSource payloadCreationProgress) {
        this.logger = logger;
        this.useSsl = useSsl;
        this.connectionBuilder = connectionBuilder;
        this.payloadCreationProgress = payloadCreationProgress;
    }

    /**
     * Returns a new instance on every call; the caller must open it before use.
     */
    public SsStreamingBackupConnection getPresendConnector() {
        return new SsStreamingBackupConnection(logger, useSsl, connectionBuilder, payloadCreationProgress);
    }
}
