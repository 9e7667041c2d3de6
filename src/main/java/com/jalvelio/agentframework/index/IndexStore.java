package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.tasks.Task;
import com.google.common.base.Optional;

import java.util.Date;

/**
 * The locally kept indexes of the stored backups.
 */
public interface IndexStore {

    /** The index of the last backup, when there is one. */
    Optional<LastIndexInfo> getLastIndex();

    /** The index of the backup of the date; it need not exist yet. */
    IndexInfo getIndex(Date date);

    /** A task that offers the index of the date, downloading it first when it is not kept locally. */
    Task createRetrieveOrDownloadIndexTask(Date date);
}
