package com.jalvelio.agentframework.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Collects the entries of a {@link RestoreSet}. The lists given are kept, not copied. */
public class RestoreSetBuilder
{
    private BackupSetId backupSetId;
    private final Map<Date, List<RestoreSetEntry>> filesByDate = new LinkedHashMap<>();
    private final Map<RestoreSetSnapshotDumpEntry, List<RestoreSetEntry>> filesByDump = new LinkedHashMap<>();
    private final List<RestoreSetEntry> directories = new ArrayList<>();

    public RestoreSetBuilder setBackupSetId(BackupSetId backupSetId)
    {
        this.backupSetId = backupSetId;
        return this;
    }

    public RestoreSetBuilder addDirectories(List<RestoreSetEntry> dirs)
    {
        directories.addAll(dirs);
        return this;
    }

    /** Adds the files to restore from the backup of that date (a date of 0 for files taken from the cache). */
    public RestoreSetBuilder addDataListForDate(Date date, List<RestoreSetEntry> files)
    {
        filesByDate.put(date, files);
        return this;
    }

    public RestoreSetBuilder addSnapshotFiles(RestoreSetSnapshotDumpEntry dump, List<RestoreSetEntry> files)
    {
        filesByDump.put(dump, files);
        return this;
    }

    public RestoreSet build()
    {
        return new RestoreSet(backupSetId, filesByDate, filesByDump, directories);
    }
}
