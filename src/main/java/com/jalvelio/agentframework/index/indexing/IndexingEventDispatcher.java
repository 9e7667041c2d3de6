package com.jalvelio.agentframework.index.indexing;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Passes index comparison events to the registered {@link IndexingListener}s and combines their results.
 */
public class IndexingEventDispatcher {
    private final Collection<IndexingListener> listeners;

    /** @param listeners the live listener collection; listeners may be added and removed later */
    public IndexingEventDispatcher(Collection<IndexingListener> listeners) {
        this.listeners = listeners;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /** The results of all listeners or-ed together. */
    public int fireRemovedFile(IndexRowEntryI entry) {
        int mask = 0;
        for (IndexingListener listener : snapshot()) {
            mask |= listener.removedFile(entry);
        }
        return mask;
    }

    /** The results of all listeners or-ed together. */
    public int fireRemovedDir(String dirName) {
        int mask = 0;
        for (IndexingListener listener : snapshot()) {
            mask |= listener.removedDir(dirName);
        }
        return mask;
    }

    private Collection<IndexingListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
