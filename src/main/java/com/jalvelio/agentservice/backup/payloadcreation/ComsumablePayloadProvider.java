/*
 * Picks the payload target that a backup writes into, based on the effective settings. DR_BACKUP
 * is checked first and wins over BACKUP_MINIMIZE_DISKUSAGE. The minimize case gets a do-nothing
 * payload, and in all other cases a ToBackupPayloadTarget under toBackupDir is used.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.tobackup.PayloadDeleteRule;
import com.jalvelio.agentservice.backup.tobackup.ToBackupPayloadTarget;
import com.jalvelio.agentservice.snapshotbackup.SnapshotPayloadTarget;
import com.jalvelio.util.stream.Progress;

import java.io.File;
import java.io.IOException;

public class ComsumablePayloadProvider {

    private final Logger logger;

    private final PayloadDeleteRule deleteRule;

    private final File toBackupDir;

    private final Settings effectiveSettings;

    /**
     * Only the snapshot branch uses this encryption creator, and only the ToBackupPayloadTarget
     * branch uses deleteRule.
     */
    private EncryptedOutputStreamCreator encryptedOutputStreamCreator;

    public ComsumablePayloadProvider(Logger logger, PayloadDeleteRule deleteRule, File toBackupDir, Settings effectiveSettings, EncryptedOutputStreamCreator encryptedOutputStreamCreator) {
        this.logger = logger;
        this.deleteRule = deleteRule;
        this.toBackupDir = toBackupDir;
        this.effectiveSettings = effectiveSettings;
        this.encryptedOutputStreamCreator = encryptedOutputStreamCreator;
    }

    /**
     * Each call constructs a new payload object, and nothing is cached between calls.
     */
    public ConsumeablePayload getPayload() throws IOException {
        ConsumeablePayload payload = null;
        if (effectiveSettings.getBoolean(UserSetting.DR_BACKUP)) {
            payload = new SnapshotPayloadTarget(logger, toBackupDir, encryptedOutputStreamCreator);
        } else if (effectiveSettings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE)) {
            // This payload returns a null consume handle for every entry, and its cleanup reports
            // 0. Callers must accept a null handle from it.
            return new ConsumeablePayload() {
                @Override
                public PayloadEntryConsumeHandle getEntryConsumeHandle(IndexRowEntryI indexEntry) {
                    return null;
                }

                @Override
                public long cleanup(Progress progress) throws IOException {
                    return 0;
                }
            };
        } else {
            payload = new ToBackupPayloadTarget(logger, deleteRule, toBackupDir);
        }

        return payload;
    }

}
