/*
 * Supplies the delete rule for to-backup payloads, given whether the backup goes to disk.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentservice.backup.tobackup.PayloadDeleteRule;

public interface PayloadDeleteRuleProvider {
  PayloadDeleteRule createToBackupDeleteRule(boolean backupToDisk);
}
