/*
 * Describes a local snapshot's index file by its file and date; it reports the plain index file
 * format and always counts as encrypted.
 */
package com.jalvelio.agentframework.index;

import java.io.File;
import java.util.Date;

/**
 * The encrypted index file of a local snapshot.
 */
public class SnapshotIndexInfo extends AbstractIndexInfo {

    public SnapshotIndexInfo(File file, Date date) {
        super(file, date);
    }

    @Override
    public ArchiveDirectoryFormat getFormat() {
        return ArchiveDirectoryFormat.IndexFile;
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }
}
