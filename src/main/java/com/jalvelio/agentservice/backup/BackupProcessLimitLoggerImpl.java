/*
 * Compares the data under protection with the account's soft limit, and with the hard limit when
 * one is defined, and writes a warning or an overlimit error to both logs. The figure compared is
 * the total protected size, or the total selection when that size is zero. An error code of -25
 * produces the overlimit error regardless of size. Otherwise nothing is logged within the soft
 * limit, a warning is logged up to the hard limit, and an error is logged beyond it or when no
 * hard limit is defined.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.text.FormatUtils;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class BackupProcessLimitLoggerImpl implements BackupProcessLimitLogger {

	private static final Logger log = Logger.getLogger(BackupProcessLimitLoggerImpl.class);

	private final com.jalvelio.agentframework.logging.Logger logger;
	private final MessageBundle logMessages;

	private final UserSettings userSettings;

	public BackupProcessLimitLoggerImpl(com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages, UserSettings userSettings) {
		this.logger = logger;
		this.logMessages = logMessages;
		this.userSettings = userSettings;
	}

	/**
	 * Logs hard/soft limit info in backup log and prlog.
	 */
	@Override
	public void logLimitWarningsOrErrors(BackupProcessErrorState errorState, BackupStatisticsState statistics) {
		String msg;
		Object[] margs;
		log.debug("logLimitWarningsOrErrors: start");
		BackupStats backupStats = statistics.getBackupStats();
		// A missing stats object throws before anything is logged.
		if(backupStats==null) {
			throw new ArgumentNullException("backupStats");
		}
		int error = errorState.getError();
		// The limit is in megabytes: a setting of 500 becomes 500 * 1048576 = 524288000 bytes, and
		// the multiplication is done in long so large settings do not overflow int.
		long softLimitInt = UserSetting.BACKUP_ACCOUNT_LIMIT.getInt(userSettings);
		long softLimit = softLimitInt * 1048576L;
		long totalProtected;
		// Zero is taken to mean no protected size is known, so the selection total is used
		// instead.
		if (backupStats.getTotalProtectedSize() != 0) {
			log.debug("Using total protected for the limit warning/error.");
			totalProtected = backupStats.getTotalProtectedSize();
		} else {
			log.debug("Using total selection for the limit warning/error.");
			totalProtected = backupStats.totalSelection;
		}
		if (error == -25) {
			// The second argument is the excess over the soft limit, for example 600 MB protected
			// against a 500 MB limit gives 100 MB.
			margs = new Object[] {FormatUtils.formatDiskSize(softLimit), FormatUtils.formatDiskSize(totalProtected - softLimit)};
			msg = MessageFormat.format(logMessages.getString("A_B_C_Backup_overlimit_error_TEMPLATE"), margs);
			logger.prlogErr(msg);
			logger.logError(msg);
			return;
		}
		// A total exactly equal to the soft limit counts as within the limit.
		if (totalProtected <= softLimit) {
			return;
		}
		boolean hardLimitDefined = UserSetting.BACKUP_ACCOUNT_HARD_LIMIT.isDefined(userSettings);
		if (hardLimitDefined) {
			String hardLimitStr = UserSetting.BACKUP_ACCOUNT_HARD_LIMIT.getString(userSettings);
			// Parsed as a float, so fractional megabyte values are accepted; text that is not a
			// number throws NumberFormatException.
			float hardLimit = Float.parseFloat(hardLimitStr);

			// Inclusive comparison: at or below the hard limit only a warning is logged.
			if (totalProtected <= hardLimit * 1048576L) {
				margs = new Object[] {FormatUtils.formatDiskSize(softLimit), FormatUtils.formatDiskSize(totalProtected - softLimit)};
				msg = MessageFormat.format(logMessages.getString("A_B_C_Backup_hardlimit_warning_TEMPLATE"), margs);
				logger.prlogWarn(msg);
				logger.logWarning(msg);
			// @formatter:off
			} else {
				margs = new Object[] {FormatUtils.formatDiskSize(softLimit), 
						FormatUtils.formatDiskSize(totalProtected - softLimit)};
				msg = MessageFormat.format(logMessages.getString("A_B_C_Backup_overlimit_error_TEMPLATE"), margs);
				logger.prlogErr(msg);
				logger.logError(msg);

				log.error("Backup was not flagged as overlimit but total selection was greater than hardLimit");
				log.error("Soft limit: " + softLimit + "; hardLimit: " + hardLimit + "; totalProtected" + totalProtected);

			}
			// @formatter:on
		} else {
			// With no hard limit defined, any excess over the soft limit is logged as the
			// overlimit error.
			margs = new Object[] {FormatUtils.formatDiskSize(softLimit), FormatUtils.formatDiskSize(totalProtected - softLimit)};
			msg = MessageFormat.format(logMessages.getString("A_B_C_Backup_overlimit_error_TEMPLATE"), margs);
			logger.prlogErr(msg);
			logger.logError(msg);

			log.error("totalProtected was greater than softlimit but hardlimit was null");
			log.error("Soft limit: " + softLimit + "; totalProtected" + totalProtected);
		}
	}

}
