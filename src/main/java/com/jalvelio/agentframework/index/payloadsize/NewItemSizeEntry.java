package com.jalvelio.agentframework.index.payloadsize;

import com.jalvelio.agentframework.index.IndexEntry;

/**
 * A selected file in the size calculation.
 */
public interface NewItemSizeEntry<TId> extends IndexEntry {

    TId getId();

    long getSize();

    long getLastModified();
}
