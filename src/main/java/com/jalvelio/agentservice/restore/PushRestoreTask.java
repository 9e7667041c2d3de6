/*
 * Runs a push restore by checking that a date was given, applying the direct-restore setting,
 * choosing the backup set from the GUID option or the default one, and running a
 * PushRestoreCommand with the option map. The command's error code becomes the task's.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.ProgressImpl;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Restore task (Push Restore)
 */
public class PushRestoreTask extends AbstractRestoreTask {
	private static Logger log4j = Logger.getLogger(PushRestoreTask.class);

    public PushRestoreTask(RestoreTaskOptions options) {

        super(options);
    }

    protected void doRestore() {
        log4j.info("Performing a push restore");

        if (opts.getDate() == null) {
            logger.logError("Backup date not supplied in restore request");
            return;
        }

        // A null value leaves the stored setting unchanged; the setting is applied before the
        // extract options are configured.
        Boolean restoreDirect = opts.isRestoreDirect();
        if (restoreDirect != null) {
            UserSetting.RESTORE_HOT_DECOMPRESS.setValue(settings, restoreDirect);
        }
        UUID guid = opts.getBackupSetGuid();

        configureExtractOptions();

        Progress progress = new ProgressImpl();
        Progress currentProgress = new ProgressImpl();

		RestoreFileCallbackImpl rcallback = new RestoreFileCallbackImpl(opt.overwrite);
        // The default backup set is used unless the options carry a GUID.
        BackupSetId backupSet = BackupSetIdUtils.getDefaultInstance();
        if (guid != null) {
            backupSet = BackupSetIdUtils.getInstance(guid);
        }
		// The internal option map becomes the command's push options, and a non-null map makes it
		// treat files as selected.
		AbstractRestoreCommand command = new PushRestoreCommand(backupSet, opt, rcallback, null, opts.getInternalMap());
		command.setLogger(logger);
		command.setProgress(progress);
		command.setCurrentProgress(currentProgress);
		command.doTask();
		errorCode = command.getError().getErrorCode();

		setTaskMessage("Restore complete");

        log4j.info("Done with push restore");
    }
}
