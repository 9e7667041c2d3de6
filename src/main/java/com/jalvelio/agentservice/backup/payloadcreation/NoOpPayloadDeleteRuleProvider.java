/*
 * Supplies no delete rule: createToBackupDeleteRule returns null whatever the backupToDisk flag
 * is.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentservice.backup.backgroundtx.PayloadDeleteRuleProvider;
import com.jalvelio.agentservice.backup.tobackup.PayloadDeleteRule;

public class NoOpPayloadDeleteRuleProvider implements PayloadDeleteRuleProvider {
    public PayloadDeleteRule createToBackupDeleteRule(boolean backupToDisk) {
        return null;
    }
}
