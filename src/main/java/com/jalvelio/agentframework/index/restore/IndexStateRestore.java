package com.jalvelio.agentframework.index.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.shared.IndexIteratorI;
import com.jalvelio.agentframework.index.shared.IndexStateBase;

/**
 * Index operations that build the restore tree.
 */
public interface IndexStateRestore extends IndexStateBase {

    /**
     * The backup set marked active in the index. Restore nodes are read per backup set.
     */
    BackupSetId getActiveBackupSet();

    /** The directories of the backup set. */
    IndexIteratorI<RestoreNodeItem> getRestoreNodesIterator(BackupSetId backupSet) throws IndexException;
}
