package com.jalvelio.agentframework.backup.tx;

import com.jalvelio.sqlite.SQLiteException;

/** Reads the recorded transmission list. */
public interface TxInfoStoreQueryCtx
{
    /** @return the number of bytes still to send */
    long calcTxSize() throws SQLiteException;

    TxIteratorI getTxList() throws SQLiteException;
}
