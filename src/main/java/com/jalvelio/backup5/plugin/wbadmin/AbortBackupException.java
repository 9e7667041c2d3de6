package com.jalvelio.backup5.plugin.wbadmin;

/**
 * An exception thrown to indicate that
 * a backup should be aborted.
 *
 */
public class AbortBackupException extends Exception {

    /**
     * Package-private, so only classes in this package can raise an abort.
     */
    AbortBackupException(String msg) {
        super(msg);
    }
}
