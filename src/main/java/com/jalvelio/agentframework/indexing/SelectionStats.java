/*
 * Tallies a backup selection: addFolder and addFile count folders and files and sum file sizes
 * into the total, and add merges another tally into this one. Serializable, so a tally can be
 * stored or sent whole.
 */
package com.jalvelio.agentframework.indexing;

import java.io.Serializable;

/**
 * Counts of the folders and files of a backup selection and their total size.
 */
public class SelectionStats implements Serializable {

    private static final long serialVersionUID = -4905829611726180046L;
    /**
     * Shared empty default for both exclusion lists; the getters return clones, so callers never
     * get this instance.
     */
    private static final String[] NONE = new String[0];

    private int folderCount;
    private int fileCount;
    private long totalBackupSize;
    private String[] relativeExcludedDirs = NONE;
    private String[] relativeExcludedFiles = NONE;

    public SelectionStats() {
    }

    public SelectionStats(int folderCount, int fileCount, long totalBackupSize) {
        this.folderCount = folderCount;
        this.fileCount = fileCount;
        this.totalBackupSize = totalBackupSize;
    }

    public void addFolder() {
        folderCount++;
    }

    /**
     * Example: at 2 files and 100 bytes, addFile(50) gives 3 files and 150 bytes.
     */
    public void addFile(long size) {
        fileCount++;
        totalBackupSize += size;
    }

    public void add(SelectionStats other) {
        folderCount += other.folderCount;
        fileCount += other.fileCount;
        totalBackupSize += other.totalBackupSize;
    }

    /**
     * Clears the counts and the total only; the excluded-name arrays keep their contents.
     */
    public void reset() {
        folderCount = 0;
        fileCount = 0;
        totalBackupSize = 0;
    }

    /** Number of folders and files. */
    public int total() {
        // Folders plus files, e.g. 4 folders and 10 files give 14.
        return folderCount + fileCount;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public int getFileCount() {
        return fileCount;
    }

    public long getTotalBackupSize() {
        return totalBackupSize;
    }

    public void setTotalBackupSize(long totalBackupSize) {
        this.totalBackupSize = totalBackupSize;
    }

    /** Relative (name only) exclusions that applied to directories. */
    public String[] getRelativeExcludedDirs() {
        // Cloned so a caller changing the returned array leaves this tally unchanged.
        return relativeExcludedDirs.clone();
    }

    /** Relative (name only) exclusions that applied to files. */
    public String[] getRelativeExcludedFiles() {
        return relativeExcludedFiles.clone();
    }

    @Override
    public String toString() {
        return folderCount + " folders, " + fileCount + " files, " + totalBackupSize + " bytes";
    }
}
