package com.jalvelio.agentframework.backup.tx;

import com.jalvelio.util.invoke.constructs.OperationException;
import com.jalvelio.util.invoke.constructs.ex.ExOperation;

/** Keeps the transfer lists of a backup (see Sqlite2TxInfoStore). */
public interface TxInfoStore
{
    /** Runs the operation on a store being filled, in one transaction. */
    void create(ExOperation<TxInfoStoreCreateCtx> op) throws OperationException;

    /** Runs the operation on the recorded lists. */
    void query(ExOperation<TxInfoStoreQueryCtx> op) throws OperationException;

    /** Drops what the store holds. */
    void remove();
}
