package com.jalvelio.agentframework.index;

import java.io.File;
import java.util.Date;

/**
 * A local index file (datapack stream of an {@link IndexFile}) of the backup of a date.
 */
public class DatedIndexFileInfo extends AbstractIndexInfo {

    public DatedIndexFileInfo(File file, Date date) {
        super(file, date);
    }

    @Override
    public ArchiveDirectoryFormat getFormat() {
        return ArchiveDirectoryFormat.IndexFile;
    }
}
