/*
 * Holds the figures of one backup, or of one segment of a segmented backup, mostly as public
 * fields that the backup code sets directly. Only three values sit behind getters and setters: the
 * total protected size, the selection message and the segmented flag. The class is Serializable,
 * so the figures can be written out as one object.
 */
package com.jalvelio.agentframework.backup;

import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;

/** The figures of one backup (or of one segment of a segmented backup); times in ms, sizes in bytes. */
public class BackupStats implements java.io.Serializable
{
    /**
     * The analysis of the backup these figures belong to; it is not a plain number like the other
     * fields.
     */
    public BackupAnalysisI backupAnalysis;

    /**
     * Start and end of the whole backup, then of the creation and transfer phases, each phase also
     * with a total.
     */
    public long backupStart;
    public long backupEnd;
    public long backupCreateStart;
    public long backupCreateEnd;
    public long backupCreateTotal;
    public long backupTransferStart;
    public long backupTransferEnd;
    public long backupTransferTotal;

    public int totalFiles;
    public int totalFolders;
    public int totalFilesFolders;
    public long totalSelection;
    public long totalBackupSize;

    public int newFiles;
    public long newCompressed;
    public long newUncompressed;
    public int patchedFiles;
    public long patchedCompressed;
    public long patchedUncompressed;
    public long patchedNewUncompressed;
    public int removedFiles;
    public long removedUncompressed;
    public int skippedFiles;
    public int skippedDueToSegmented;

    public long indexFileSize;
    public long patchedIndexFileSize;
    public boolean fullIndexWasSent;
    public long cacheSize;
    public long tempSize;
    /**
     * Which segment these figures describe when the backup is segmented.
     */
    public int segmentNumber;

    private long totalProtectedSize;
    private String totalSelectionMsg;
    /**
     * False until set, so a backup counts as unsegmented unless setSegmentedBackup(true) is
     * called.
     */
    private boolean segmentedBackup;

    public long getTotalProtectedSize()
    {
        return totalProtectedSize;
    }

    public void setTotalProtectedSize(long totalProtectedSize)
    {
        this.totalProtectedSize = totalProtectedSize;
    }

    public String getTotalSelectionMsg()
    {
        return totalSelectionMsg;
    }

    public void setTotalSelectionMsg(String totalSelectionMsg)
    {
        this.totalSelectionMsg = totalSelectionMsg;
    }

    public boolean isSegmentedBackup()
    {
        return segmentedBackup;
    }

    public void setSegmentedBackup(boolean segmentedBackup)
    {
        this.segmentedBackup = segmentedBackup;
    }
}
