/*
 * A payload target that streams entries straight to the storage platform over one connection taken
 * from the provider. open must come before getEntryHandleFor, which binds each index entry to the
 * current connector. close ends the stream and drops the connector, and reconnect replaces it with
 * a freshly opened one.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;
import com.jalvelio.agentservice.backup.payload.PayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadTarget;
import com.jalvelio.util.stream.Progress;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

public class SsPayloadTarget implements PayloadTarget, ConsumeablePayload {

    private static final Logger log4j = Logger.getLogger(SsPayloadTarget.class);

    private SsStreamingBackupConnectionProvider ssConnectorProvider;
    /**
     * Null before open and after close; open uses this to refuse a second preparation.
     */
    private SsStreamingBackupConnection ssConnector;

    public SsPayloadTarget(SsStreamingBackupConnectionProvider ssConnectorProvider) {
        this.ssConnectorProvider = ssConnectorProvider;
    }

    public void open() throws IOException {
        if (ssConnector != null) {
            throw new IllegalStateException("Payload target has already been prepared.");
        }
        ssConnector = ssConnectorProvider.getPresendConnector();
        try {
            ssConnector.open();
        } catch (InterruptedException e) {
            // The interrupt is turned into an InterruptedIOException, with the original as its
            // cause, so open only has to declare IOException.
            InterruptedIOException iox = new InterruptedIOException("Open storage platform connection interrupted.");
            iox.initCause(e);
            throw iox;
        } catch (IOException e) {
            throw e;
        }
    }

    public ConsumeablePayload close() throws IOException {
        return close(false);
    }

    /**
     * Passing force as true skips waiting for the platform's acknowledgement. The connector is
     * dropped even if close throws, so open can run again.
     */
    public ConsumeablePayload close(boolean force) throws IOException {
        try {
            ssConnector.close(!force);
        } finally {
            ssConnector = null;
        }
        return this;
    }

    public long cleanup(Progress progress) throws IOException {
        return 0;
    }

    public PayloadEntryConsumeHandle getEntryConsumeHandle(IndexRowEntryI indexEntry) {
        return null;
    }

    /**
     * The handle keeps the connector that is current at call time; handles made before a reconnect
     * still point at the old one.
     */
    public PayloadEntry getEntryHandleFor(IndexRowEntryI indexEntry) {
        return new SsPayloadEntry(indexEntry, ssConnector);
    }

    public boolean isReconnectSupported() {
        return true;
    }

    /**
     * The old connection is closed without waiting for an acknowledgement and any failure is only
     * logged. The field must be nulled before open, because open rejects a connector that is
     * already set.
     */
    public void reconnect() throws IOException {
        if (ssConnector.isConnected()) {
            try {
                ssConnector.close(false);
            } catch (Exception e) {
                log4j.warn("Failed to close previous presend connection.", e);
            }
        }
        ssConnector = null;
        log4j.warn("Reconnecting.");
        open();
    }

    public String toString() {
        return "Storage Platform Payload Target";
    }
}
