package com.jalvelio.agentframework.index.indexing;

import com.jalvelio.agentframework.selection.filters.FilterManagerI;

/**
 * Gives the filter manager of a backup.
 */
public interface FilterManagerProvider {

    /**
     * The filter manager of the backup this provider belongs to.
     */
    FilterManagerI getFilterManager();
}
