/*
 * Asks the server to push the files of one backup date, retrying the transfer with a delay between
 * attempts and firing start and completion progress events around it. The option map supplies the
 * date and the "dirs", "incFiles" and "excFiles" lists, which are attached as client properties
 * before the request is built. When direct restore is off, the received entries are extracted
 * afterwards. Files the server reports as failed are logged as warnings, and error is set to 0
 * only when nothing was skipped, the last transfer succeeded and there are no error entries.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.RestoreFileCallback;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.spcomms.restore.PushRestoreRequest;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class PushRestoreCommand extends AbstractRestoreCommand {
	private final Logger log4j = Logger.getLogger(PushRestoreCommand.class);
	/**
	 * Read once when the object is created, so later changes to the log level are not seen.
	 */
	private boolean isDebugEnabled = log4j.isDebugEnabled();

	/**
	 * Keys read are "date", "dirs", "incFiles" and "excFiles".
	 */
	private Map<String, Object> pushOptions;

	public PushRestoreCommand(BackupSetId backupSet, ExtractOptions eoptions,
			RestoreFileCallback rcallback, PasswordRequestor requestor,
			Map<String, Object> options) {
		super(backupSet, eoptions, rcallback, requestor);
		pushOptions = options;
	}

	protected void performRestore() throws InterruptedException {
        doPushRestore();
    }

	/**
	 * Any non-null map counts as a selection, even an empty one.
	 */
	protected boolean someSelected() {
		return (pushOptions != null) ? true : false;
	}

	/**
	 * Performs restore from server
	 * 
	 * @throws InterruptedException 
	 */
	private void doPushRestore() throws InterruptedException {
		attachClientProperties();
		PushRestoreRequest prRequest = new PushRestoreRequest(backupSetID,
				(Date) pushOptions.get("date"), restoreTmp, requestor,
				options.extractpath);

		prRequest.setExtractOptions(options);
		boolean lastOk = pushRestoreFromServer(prRequest);
		// With direct restore off, the entries received into restoreTmp are extracted here, and a
		// positive return from extractReceived marks the restore as skipped.
		if (!restoreDirect) {
			int r = extractReceived(prRequest.getNumRetrievedEntries(),
					prRequest.getRetrievedFilesIterator());
			if (r > 0)
				skipped = true;
		}
		if (prRequest.getNumErrorEntries() > 0) {
			Iterator<?> it = prRequest.getErrorFilesIterator();
			logger.logWarning(messages
					.getString("R_C_Following_files_not_restored"));
			while (it.hasNext()) {
				ExtHashEntry entry = (ExtHashEntry) it.next();
				logger.logWarning(entry.getFdata().getFullPath());
			}
		}
		// The skip warning takes precedence over the success message; in every other case error
		// keeps its previous value.
		if (skipped) {
			logger.prlogWarn(messages
					.getString("PR_D_files_skipped_during_restore"));
			logger.logWarning(messages
					.getString("PR_D_files_skipped_during_restore"));
		} else if (lastOk && prRequest.getNumErrorEntries() == 0) {
			logger.prlog(messages
					.getString("PR_D_Successfully_completed_restore"));
			logger.logInfo(messages
					.getString("PR_D_Successfully_completed_restore"));
			error = 0;
		}

		getTotalProgress().update(0);
	}

	/**
	 * At least one transfer is always made, because the loop is a do-while. With resumemax 3 and
	 * repeated failures: attempt 1 fails and resumecount becomes 1, then wait; attempt 2 fails and
	 * it becomes 2, then wait; attempt 3 fails and it becomes 3, so there is no wait, the loop
	 * ends and the method returns false. A code of -20 ends the loop at once and also returns
	 * false, since only 0 counts as success.
	 */
	private boolean pushRestoreFromServer(PushRestoreRequest prRequest) throws InterruptedException {
		int ecode;
		int resumemax = Shortcuts.$UI(UserSetting.BACKUP_MAX_RETRY);
		int resumecount = 0;
		BackupEvent backupEvent;

        // 17: restore started
        backupEvent = new BackupEvent(this,
                17, backupSet);

        BackupCoreFactory.getBackupEventDispatcher().fireProgressEvent(backupEvent);
		do {
			// 12: push restore transfer
			ecode = transfer(12, prRequest).getErrorCode();
			if (isDebugEnabled)
				log4j.error("restoreFiles: transfer error code: " + ecode
						+ " resume count: " + resumecount);
			// 0 is success, -20 ends the retries as well
			if (ecode == 0 || ecode == -20) {
				break;
			} else if (++resumecount < resumemax
					&& ecode != 0) {
				MessageFormat mformat = new MessageFormat("");
				mformat
						.applyPattern(messages
								.getString("R_C_Waiting_X_Seconds_Before_Resuming_TEMPLATE"));
				logger.prlog(mformat.format(new Object[] { new Integer(
						connectionDelay / 1000) }));
				logger.logFine(mformat.format(new Object[] { new Integer(
						connectionDelay / 1000) }));
				// An interrupt during the wait throws InterruptedException out to the caller.
				Thread.sleep(connectionDelay);
				mformat = new MessageFormat("");
				mformat
						.applyPattern(messages
								.getString("R_C_Trying_To_Resume_TEMPLATE"));
				// Shows the attempt about to start; for example, resumecount 1 with resumemax 3
				// prints 2 of 3.
				Object margs[] = { new Integer(resumecount + 1), new Integer(resumemax)};
				logger.prlog(mformat.format(margs));
				logger.logFine(mformat.format(margs));
            }
		} while (resumecount < resumemax);

        // 18: restore complete
        backupEvent = new BackupEvent(this,
                18, backupSet);
        BackupCoreFactory.getBackupEventDispatcher().fireProgressEvent(backupEvent);

		return (ecode == 0);
	}

	private void attachClientProperties() {
		// Each list is converted to strings and quote-escaped before it is attached.
		addClientProperty("dirs", StringUtils.escapeQuotes(Cast.castList(Cast
				.toList(pushOptions.get("dirs")), String.class)));
		addClientProperty("incFiles", StringUtils.escapeQuotes(Cast.castList(Cast
				.toList(pushOptions.get("incFiles")), String.class)));
		addClientProperty("excFiles", StringUtils.escapeQuotes(Cast.castList(Cast
				.toList(pushOptions.get("excFiles")), String.class)));
	}

}
