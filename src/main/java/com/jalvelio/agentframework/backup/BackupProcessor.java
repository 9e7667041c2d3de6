package com.jalvelio.agentframework.backup;

import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.cnp.ResourcePostBackupDiffHandler;
import com.jalvelio.agentframework.index.indexing.IndexingListener;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.vss.VssContext;

import java.util.Collection;

/**
 * The running backup, as the backup task (which gets it from the backup context as bean "backupProcessor") and
 * the plug-ins see it; it is the source of the backup events.
 */
public interface BackupProcessor
{
    BackupStats getBackupStats();

    /** @return the error code of the backup, 0 if it succeeded */
    int getError();

    IndexModel getIndexModel();

    /** @return the listeners told of the indexing of the files; add and remove listeners here */
    Collection<IndexingListener> getIndexingObservable();

    Logger getLogger();

    ResourcePostBackupDiffHandler getPostBackupIndexUpdater();

    VssContext getVssContext();

    void interruptBackup(String reason);

    /** Registers an operation run on the selection index while the files are indexed. */
    void registerIndexOperation(Operation<?> operation);

    void setInterruptionToken(InterruptionToken token);
}
