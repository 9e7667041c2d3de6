/*
 * Writes backup payload entries into a local folder and later serves the same folder back as the
 * consumable payload. open creates the folder if it is missing and always calls
 * PayloadCreationUtil.makeBuckets on it. getEntryHandleFor wraps each index row in a
 * DiskPayloadEntry under that folder, with a flag saying whether the delete rule allows removal
 * during pre-send. close does no work and returns this object, so consumers read from the same
 * folder. cleanup removes entries with two-character names and files inside such folders, and
 * reports the bytes left in everything else.
 */
package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;
import com.jalvelio.agentservice.backup.payload.PayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadTarget;
import com.jalvelio.util.file.FileIterationCallback;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.stream.Progress;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Tobackup stores payload contents in the tobackup folder.
 */
public class ToBackupPayloadTarget implements PayloadTarget, ConsumeablePayload {

	private static final Logger log = Logger.getLogger(ToBackupPayloadTarget.class);
	private final com.jalvelio.agentframework.logging.Logger logger;
	private final PayloadDeleteRule deleteRule;
	private final File toBackupDir;

	public ToBackupPayloadTarget(com.jalvelio.agentframework.logging.Logger logger, PayloadDeleteRule deleteRule, File toBackupDir) {
		this.logger = logger;
		this.deleteRule = deleteRule;
		this.toBackupDir = toBackupDir;
	}

	@Override
	public void open() throws IOException {
		// Messages come from the current locale's log bundle. A failed mkdirs is reported to both
		// the user log and the error log, and then surfaces to the caller as an IOException.
		MessageBundle logmessages = AppLocale.getCurrent().getLogRes();
		// mkdirs is tried only when the path is missing, so an existing folder goes straight to
		// the else branch.
		if (!toBackupDir.exists() && !toBackupDir.mkdirs()) {
			logger.prlogErr(logmessages.getString("B_C_Could_Not_Create_Backup_Processing_Folder"));
			logger.logError(logmessages.getString("B_C_Unable_To_Create_Backup_Folder") + " " + toBackupDir);
			throw new IOException("Could not create backup processing folder");
		} else {
			MessageFormat mformat = new MessageFormat("");
			mformat.applyPattern(logmessages.getString("PR_D_Temporary_storage_TEMPLATE"));
			String msg = mformat.format(new Object[] { toBackupDir.getAbsolutePath() });
			logger.logFine(msg);
			// Runs on every open, not only when the folder has just been created.
			PayloadCreationUtil.makeBuckets(toBackupDir);
		}
	}

	@Override
	public PayloadEntry getEntryHandleFor(IndexRowEntryI indexEntry) {
		// Without a delete rule, canDelete is false. The first argument is true only when the
		// row's patch type equals 1.
		boolean canDelete=(deleteRule!=null && 
				deleteRule.canDeleteDuringPreSend(
					indexEntry.getPatchType()==1, 
					indexEntry.getDate(), 
					indexEntry.getAssetSize(),
					indexEntry.isMandatoryPatchFile()
				));
        log.debug(String.format("Put file on disk for pre-send: %s %s [%s]",indexEntry.getName(),canDelete,indexEntry.getNameHashAsHex()));
        return new DiskPayloadEntry(indexEntry, toBackupDir, canDelete);
	}

	@Override
	public long cleanup(final Progress progress) throws IOException {
		final MessageBundle messages=AppLocale.getCurrent().getLogRes();
		final String delMsg=messages.getString("C_U_Deleting")+" ";
		// The running total lives in a one-element array because the anonymous callback cannot
		// assign to a local variable.
		final long[] size={0};
		FileUtils.eachFile(toBackupDir,new FileIterationCallback() {
			public boolean handleFile(File f) {
				// Only two-character entries update the progress message. Files directly under a
				// two-character folder are deleted silently.
				if (f.getName().length()==2) {
					if (progress!=null) {
						progress.setMessage(delMsg+f.getAbsolutePath());
					}
				    f.delete();
				} else if (f.getParentFile().getName().length()==2) {
				    f.delete();
				} else {
				    // Only kept files add to the result. For example, two kept files of 100 and
				    // 250 bytes return 350, and deleted files add nothing.
				    size[0]+=f.length();
				}
				return true;
			}
		});
		return size[0];
	}

	@Override
	public boolean isReconnectSupported() {
		return false;
	}

	@Override
	public void reconnect() throws IOException {
		// Callers should check isReconnectSupported first, because it is false here and this
		// method always throws.
		throw new UnsupportedOperationException("Reconnect not supported.");
	}

	
	@Override
	public ConsumeablePayload close() throws IOException {
		// Both close overloads return this unchanged; skipExistenceCheck is ignored.
		return this;
	}

	@Override
	public ConsumeablePayload close(boolean skipExistenceCheck) throws IOException {
		return this;
	}

    @Override
    public PayloadEntryConsumeHandle getEntryConsumeHandle(IndexRowEntryI indexEntry) {
        // Builds a fresh entry handle on each call, so the delete rule is evaluated again every
        // time.
        return getEntryHandleFor(indexEntry).getConsumeHandle();
    }
}
