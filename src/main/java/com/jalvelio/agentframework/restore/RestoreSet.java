package com.jalvelio.agentframework.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.util.invoke.constructs.OperationException;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.invoke.constructs.ex.ExOperation;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a restore restores: the files per backup date, the files per snapshot dump and the directories, all of one
 * backup set. Made by {@link RestoreSetBuilder}.
 */
public class RestoreSet
{
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(RestoreSet.class);

    private final BackupSetId backupSetId;
    private final Map<Date, List<RestoreSetEntry>> filesByDate = new LinkedHashMap<>();
    private final Map<RestoreSetSnapshotDumpEntry, List<RestoreSetEntry>> filesByDump = new LinkedHashMap<>();
    private List<RestoreSetEntry> directories = new ArrayList<>();

    RestoreSet(BackupSetId backupSetId, Map<Date, List<RestoreSetEntry>> filesByDate,
               Map<RestoreSetSnapshotDumpEntry, List<RestoreSetEntry>> filesByDump, List<RestoreSetEntry> directories)
    {
        this.backupSetId = backupSetId;
        this.filesByDate.putAll(filesByDate);
        this.filesByDump.putAll(filesByDump);
        this.directories.addAll(directories);
    }

    /** @return the backup set, or null if the restore set does not name one */
    public BackupSetId getBackupSetId()
    {
        return backupSetId;
    }

    /** @return the backup set of the restore set, else the active one's, else the default */
    public BackupSetId getBackupSetId(BackupSetI activeBackupSet, BackupSetId defaultId)
    {
        if (backupSetId != null)
            return backupSetId;
        return activeBackupSet != null ? activeBackupSet.getId() : defaultId;
    }

    /** @return whether there is anything to restore */
    public boolean anySelected()
    {
        return !directories.isEmpty() || filesByDate.values().stream().anyMatch(l -> !l.isEmpty())
                || filesByDump.values().stream().anyMatch(l -> !l.isEmpty());
    }

    public IterableI<Date> getRestoreDates()
    {
        return Itq.from(new ArrayList<>(filesByDate.keySet()));
    }

    public void setBackupDateRestoreFiles(Date date, List<RestoreSetEntry> files)
    {
        filesByDate.put(date, files);
    }

    public void setSnapshotDump(RestoreSetSnapshotDumpEntry dump, List<RestoreSetEntry> files)
    {
        filesByDump.put(dump, files);
    }

    public List<RestoreSetEntry> getRestoreDirectories()
    {
        return directories;
    }

    public void setRestoreDirectories(List<RestoreSetEntry> directories)
    {
        this.directories = directories;
    }

    public void clearRestoreDirectories()
    {
        directories = new ArrayList<>();
    }

    public void clearSnapshotDumps()
    {
        filesByDump.clear();
    }

    public void clearAll()
    {
        filesByDate.clear();
        clearSnapshotDumps();
        clearRestoreDirectories();
    }

    /**
     * Performs the operation on each backup date and its files, in the order they were added.
     * @throws OperationException with the checked exception of an operation as its cause
     */
    public void foreachBackupDate(ExOperation<Pair<Date, List<RestoreSetEntry>>> operation)
    {
        for (Map.Entry<Date, List<RestoreSetEntry>> e : filesByDate.entrySet())
            perform(operation, new Pair<>(e.getKey(), e.getValue()));
    }

    /**
     * Performs the operation on each snapshot dump and its files.
     * @return false if an operation failed (the failure is logged)
     */
    public boolean foreachSnapshotDump(Logger logger, ExOperation<Pair<RestoreSetSnapshotDumpEntry, List<RestoreSetEntry>>> operation)
    {
        for (Map.Entry<RestoreSetSnapshotDumpEntry, List<RestoreSetEntry>> e : filesByDump.entrySet())
        {
            try
            {
                operation.perform(new Pair<>(e.getKey(), e.getValue()));
            }
            catch (Exception ex)
            {
                log.error("Restore from snapshot dump failed", ex);
                logger.logError("Restore from snapshot dump failed: " + ex.getMessage());
                return false;
            }
        }
        return true;
    }

    private static <T> void perform(ExOperation<T> operation, T value)
    {
        try
        {
            operation.perform(value);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new OperationException(e);
        }
    }
}
