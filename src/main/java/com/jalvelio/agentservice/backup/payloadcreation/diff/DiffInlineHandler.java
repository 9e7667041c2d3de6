/*
 * Creates a new index row entry of type byte 5 for a path and always returns it as a success. FRN
 * and USN are set to zero, and the name hash is computed from the path. The entry also gets the
 * given modification time, metadata and extra data, and this handler's backup set key.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.cnp.SkipReason;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payloadcreation.Checksums;

import org.apache.log4j.Logger;

public class DiffInlineHandler {

    private static final Logger log = Logger.getLogger(DiffInlineHandler.class);
    private final Checksums checksums;
    private final BackupSetKey backupSetKey;

    public DiffInlineHandler(Checksums checksums, BackupSetKey backupSetKey) {
        this.checksums = checksums;
        this.backupSetKey = backupSetKey;
    }

    public Result<IndexRowEntryI, SkipReason> inline(String indexPath, long lastModified, MetaData meta, ExtraData extra) throws InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug("Adding inline entry: " + indexPath);
        }

        IndexRowEntryI entry = new IndexRowEntry((byte) 5);

        entry.setName(indexPath);

        entry.setFrn(0);
        entry.setUsn(0);
        entry.setNameHashType((byte) 1);
        // Hashes the name already stored on the entry, so setName has to run before this line.
        entry.setNameHash(checksums.calcNameHashBytes(entry.getName()));
        entry.setDate(lastModified);

        // checksum over backuped file
        entry.setHashType((byte) 2);
        entry.setOldHashType((byte) 0);

        entry.setBackupSetKey(backupSetKey);
        entry.setMeta(meta);
        entry.setExtra(extra);

        // No branch produces a SkipReason, so every call ends here with a success.
        return Result.createSuccess(entry);
    }

}
