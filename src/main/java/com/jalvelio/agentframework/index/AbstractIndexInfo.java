/*
 * Describes an index stored as a local file, with its date and path. exists requires a regular
 * file. delete either removes the file or throws. perform always throws, because only index
 * databases support operations.
 */
package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.index.restore.IndexStateRestore;
import com.jalvelio.util.invoke.constructs.Operation;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An index kept in a local file.
 */
abstract class AbstractIndexInfo implements IndexInfo {
    private final File file;
    private final Date date;

    AbstractIndexInfo(File file, Date date) {
        this.file = file;
        this.date = date;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public String getDescription() {
        // Formats the date as year-month-day and 24-hour time, then adds the file name in
        // parentheses.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + " (" + file.getName() + ")";
    }

    @Override
    public boolean exists() {
        return file.isFile();
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public void delete(boolean ignoreMissing) throws IOException {
        // The call fails only when deletion did not happen and either the file is still there or a
        // missing file is not to be ignored. A missing file with ignoreMissing true passes
        // silently.
        if (!file.delete() && (file.exists() || !ignoreMissing)) {
            throw new IOException("Could not delete index " + file.getAbsolutePath());
        }
    }

    /** Index files are read as streams; only index databases can be operated on. */
    @Override
    public void perform(Operation<IndexStateRestore> operation) throws IndexException {
        throw new IndexException("The index " + getAbsolutePath() + " is no index database");
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
