/*
 * Wraps another pre-backup check and answers true on its second call without consulting it; every
 * other call is delegated.
 */
package com.jalvelio.agentservice.backup;

/**
 * Delegator which skips second check.
 *
 * @see BackupProcessPreBackupCheck
 */
public class BackupProcessSkipSecondPreBackupCheck implements BackupProcessPreBackupCheck {
    private final BackupProcessPreBackupCheck preBackupCheck;
    /**
     * Counts calls over the object's lifetime and is never reset, so only the second call ever
     * skips the check.
     */
    private int checkCount = 0;

    public BackupProcessSkipSecondPreBackupCheck(BackupProcessPreBackupCheck preBackupCheck) {
        this.preBackupCheck = preBackupCheck;
    }

    @Override
    public boolean check() throws InterruptedException {
        this.checkCount++;
        if (this.checkCount == 2) return true;
        return this.preBackupCheck.check();
    }
}
