package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the parts of an index file of one format version (after its magic number and version byte).
 */
public interface IndexFileFactoryI {

    /** Reads the backup set list; the active set comes first. */
    BackupSetId[] readBackupSets(DataInputStream in) throws IOException;

    /** Reads the next entry; an entry of type 3 ends the file, null means the stream ended. */
    IndexRowEntryI readEntry(DataInputStream in) throws IOException;
}
