package com.jalvelio.agentframework.index.payloadsize;

import com.jalvelio.agentframework.index.IndexEntry;

/**
 * A directory in the size calculation.
 */
public interface DirectoryItemSizeEntry<TId> extends IndexEntry {

    TId getId();
}
