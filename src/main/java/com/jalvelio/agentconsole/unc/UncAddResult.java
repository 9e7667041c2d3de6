/*
 * Carries the outcome of adding a UNC share: a successful result holds the share node (possibly
 * null) and no error, while a failed one holds a non-null message and no node, which is why
 * success is decided only by whether the error is null.
 */
package com.jalvelio.agentconsole.unc;

import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.util.exceptions.ArgumentNullException;

class UncAddResult {
    private final BackupTreeNode value;
    private final String error;

    private UncAddResult(final BackupTreeNode value, final String error) {
        this.value = value;
        this.error = error;
    }

    public boolean isSuccess() {
        return this.error == null;
    }

    public BackupTreeNode getValue() {
        return this.value;
    }

    public String getError() {
        return this.error;
    }

    public static UncAddResult success(final BackupTreeNode value) {
        return new UncAddResult(value, null);
    }

    /**
     * Rejecting a null message keeps failed results distinguishable from successes.
     */
    public static UncAddResult error(final String error) {
        if (error == null) {
            throw new ArgumentNullException("error");
        }
        return new UncAddResult(null, error);
    }
}
