/*
 * Carries a BackupStats object as the payload of an LbpRequest built with the no-argument super
 * constructor, and reports request group 0.
 */
package com.jalvelio.agentservice.spcomms.backup;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.spcomms.LbpRequest;

public class BackupRequest extends LbpRequest {
    private BackupStats stats;
    
    public BackupRequest(BackupStats stats) {
        super();
        this.stats = stats;
    }

    /**
     * @return Returns the stats.
     */
    public BackupStats getBackupStats() {
        return stats;
    }
    
    public int getRequestGroupID() {
        return 0;
    }
}
