package com.jalvelio.agentframework.backup.tx;

import com.jalvelio.agentframework.brc.HashFileEntryI;
import com.jalvelio.agentframework.index.IndexException;

/** Records the lists a storage platform sends before a transfer. */
public interface TxInfoStoreCreateCtx
{
    /** Records a file the storage platform cannot take. */
    void addErrorEntry(HashFileEntryI entry) throws IndexException;

    /** Records a file the storage platform asks for. */
    void addTxEntry(HashFileEntryI entry) throws IndexException;
}
