package com.jalvelio.agentframework.backup;

/** Passes backup events to the listeners, in the order they were added. */
public interface BackupEventDispatcher
{
    void add(BackupEventListener listener);

    /** Adds a listener that is told before all others. */
    void addFirst(BackupEventListener listener);

    void remove(BackupEventListener listener);

    void fireProgressEvent(BackupEvent event);
}
