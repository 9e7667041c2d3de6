/*
 * Chooses and opens the destination that backup payload data is written to, based on the effective
 * settings. The constructor only stores its arguments, which getPayloadTarget passes into
 * whichever target it builds. That is a snapshot target when DR_BACKUP is set, a streaming target
 * over an SP connection when BACKUP_MINIMIZE_DISKUSAGE is set, and otherwise a to-backup directory
 * target. DR_BACKUP is checked first, so it wins when both flags are true. Custom throttling can
 * wrap only the snapshot and to-backup targets.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentservice.backup.ontheflytx.SsPayloadTarget;
import com.jalvelio.agentservice.backup.ontheflytx.SsStreamingBackupConnectionProvider;
import com.jalvelio.agentservice.backup.payload.PayloadTarget;
import com.jalvelio.agentservice.backup.tobackup.PayloadDeleteRule;
import com.jalvelio.agentservice.backup.tobackup.ToBackupPayloadTarget;
import com.jalvelio.agentservice.snapshotbackup.SnapshotPayloadTarget;
import com.jalvelio.agentservice.spcomms.SpConnectionBuilder;
import com.jalvelio.agentservice.throttling.SlowdownPayloadTarget;
import com.jalvelio.agentservice.throttling.Throttling;
import com.jalvelio.util.stream.ProgressSource;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PayloadTargetProvider {
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(PayloadTargetProvider.class);
    private final PayloadDeleteRule deleteRule;
    private final File toBackupDir;
    private final Settings effectiveSettings;
    private final EncryptedOutputStreamCreator encryptedOutputStreamCreator;
    private final boolean resume;
    private final SpConnectionBuilder spConnectionBuilder;
    private final ProgressSource totalProgress;
    private final Throttling throttling;


    public PayloadTargetProvider(boolean resume, com.jalvelio.agentframework.logging.Logger logger, PayloadDeleteRule deleteRule, File toBackupDir, Settings effectiveSettings, EncryptedOutputStreamCreator encryptedOutputStreamCreator, SpConnectionBuilder spConnectionBuilder, ProgressSource totalProgress, Throttling throttling) {
        this.logger = logger;
        this.deleteRule = deleteRule;
        this.toBackupDir = toBackupDir;
        this.effectiveSettings = effectiveSettings;
        this.resume = resume;
        this.encryptedOutputStreamCreator = encryptedOutputStreamCreator;
        this.spConnectionBuilder = spConnectionBuilder;
        this.totalProgress = totalProgress;
        this.throttling = throttling;
    }

    /**
     * Wraps the target in a SlowdownPayloadTarget only when a Throttling is given and it reports
     * custom throttling; a null throttling, or one without custom throttling, returns the target
     * unchanged.
     */
    private PayloadTarget throttleIfApplicable(PayloadTarget target) {
        if (throttling != null && throttling.isCustomThrottling()) {
            return new SlowdownPayloadTarget(target, throttling);
        }
        return target;
    }

    /**
     * Each call builds a new target, so two calls create two separate targets, and on a fresh run
     * each of them is opened.
     */
    public PayloadTarget getPayloadTarget() throws IOException {
        PayloadTarget payloadTarget;
        if(effectiveSettings.getBoolean(UserSetting.DR_BACKUP)) {
            payloadTarget = throttleIfApplicable(new SnapshotPayloadTarget(logger, toBackupDir, encryptedOutputStreamCreator));
        } else if(effectiveSettings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE)) {
            // The SSL setting decides whether the streaming connection is encrypted, and
            // totalProgress is handed to the connection provider; this branch ignores toBackupDir,
            // deleteRule and encryptedOutputStreamCreator.
            SsStreamingBackupConnectionProvider presendConnectorProvider = new SsStreamingBackupConnectionProvider(logger, effectiveSettings.getBoolean(UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED), spConnectionBuilder, totalProgress);
            // Unlike the other two branches, this target is returned without the throttling
            // wrapper.
            payloadTarget = new SsPayloadTarget(presendConnectorProvider);
        } else {
            //Regular "to-backup" payload target.
            payloadTarget = throttleIfApplicable(new ToBackupPayloadTarget(logger, deleteRule, toBackupDir));
        }
        
        //A resumed run reuses the existing target, so it is only opened on a fresh run.
        if(!resume) {
            payloadTarget.open();
        }
        
        // Relies on the target's toString to show in the log which kind of target was created.
        log4j.info("Created payload target: " + payloadTarget);
        
        return payloadTarget;
    }
}
