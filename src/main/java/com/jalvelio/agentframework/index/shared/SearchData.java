package com.jalvelio.agentframework.index.shared;

import java.util.Date;

/**
 * A file found in a backup index.
 */
public class SearchData extends Fdata {
    private final long date;
    private final long size;
    private Date backupDate;
    private IndexRowEntryI indexRowEntry;

    /**
     * @param date last modification time in milliseconds
     * @param size file size in bytes
     */
    public SearchData(String absoluteFileName, long date, long size) {
        super(absoluteFileName);
        this.date = date;
        this.size = size;
    }

    public long getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    /** Date of the backup the file was found in. */
    public Date getBackupDate() {
        return backupDate;
    }

    public void setBackupDate(Date backupDate) {
        this.backupDate = backupDate;
    }

    public IndexRowEntryI getIndexRowEntry() {
        return indexRowEntry;
    }

    public void setIndexRowEntry(IndexRowEntryI indexRowEntry) {
        this.indexRowEntry = indexRowEntry;
    }
}
