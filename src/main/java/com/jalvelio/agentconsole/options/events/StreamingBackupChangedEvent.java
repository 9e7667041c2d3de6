/*
 * Event carrying one flag, fixed at construction, that says whether streaming backup is enabled;
 * options pages receive it through an event bus.
 */
package com.jalvelio.agentconsole.options.events;

public class StreamingBackupChangedEvent {

    private boolean streamingBackupEnabled = false;

    public StreamingBackupChangedEvent(boolean streamingBackupEnabled) {
        this.streamingBackupEnabled = streamingBackupEnabled;
    }

    public boolean isStreamingBackupEnabled() {
        return streamingBackupEnabled;
    }
}
