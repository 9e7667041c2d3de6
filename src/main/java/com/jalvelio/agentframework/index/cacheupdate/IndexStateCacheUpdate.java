package com.jalvelio.agentframework.index.cacheupdate;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.shared.IndexStateBase;
import com.jalvelio.util.invoke.constructs.Operation;

/**
 * Index operations of the cache update after a backup.
 */
public interface IndexStateCacheUpdate extends IndexStateBase {

    /** Performs the operation on each entry of the new backup; returns the number of entries. */
    int cacheUpdateForEach(Operation<IdxItVarCacheUpdate> operation) throws IndexException;
}
