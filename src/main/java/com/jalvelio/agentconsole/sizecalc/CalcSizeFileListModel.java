/*
 * Holds the running file count, directory count and total byte size for the size list, plus an
 * optional callback fired when they change. Subclasses supply how files are loaded and how the
 * table is told to refresh. The counters are plain fields with no checks, so callers adjust them
 * by read, add and write.
 */
package com.jalvelio.agentconsole.sizecalc;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.util.invoke.constructs.Operation;

import java.io.File;
import java.util.Iterator;

abstract class CalcSizeFileListModel {
    private long fileCount;
    private long totalSize;
    private Operation<CalcSizeFileListModel> onChange;
    private long dirCount;

    public CalcSizeFileListModel() {
    }

    public void setOnChange(final Operation<CalcSizeFileListModel> onChange) {
        this.onChange = onChange;
    }

    public Operation<CalcSizeFileListModel> getOnChange() {
        return this.onChange;
    }

    /**
     * Does nothing when no callback is set. Any exception from the callback is swallowed, so a
     * failing listener never aborts the caller's update.
     */
    public void fireOnChange() {
        if (this.onChange != null) {
            try {
                this.onChange.perform(this);
            } catch (final Exception e) {
            }
        }
    }

    public long getFileCount() {
        return this.fileCount;
    }

    public long getDirCount() {
        return this.dirCount;
    }

    public long getTotSize() {
        return this.totalSize;
    }

    public void setTotSize(final long sizeBytes) {
        this.totalSize = sizeBytes;
    }

    public void setFileCount(final long fileCount) {
        this.fileCount = fileCount;
    }

    public void setDirCount(final long dirCount) {
        this.dirCount = dirCount;
    }

    public abstract void setFileList(Iterator<? extends File> files) throws IndexException;

    public abstract void fireTableDataChanged();
}
