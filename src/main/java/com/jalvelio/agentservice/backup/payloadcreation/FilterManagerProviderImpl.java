/*
 * Adapts one FilterManagerI to the FilterManagerProvider interface, always returning the instance
 * given to the constructor.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.index.indexing.FilterManagerProvider;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;

public class FilterManagerProviderImpl implements FilterManagerProvider {

    private final FilterManagerI filterManager;

    public FilterManagerProviderImpl(FilterManagerI filterManager) {
        this.filterManager = filterManager;
    }

    @Override
    public FilterManagerI getFilterManager() {
        return filterManager;
    }

}
