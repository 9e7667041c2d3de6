/*
 * Reconnects to an existing account by running three subtasks in order: ConnectAccountTask in
 * reconnect mode, GetBackupDatesTask and DownloadBackupIndexTask. It stops at the first failure
 * and records an error code and message. After connecting, it keeps the GUID, registered flag and
 * limit. When dates exist online, it takes the first as the last backup date, records it on the
 * active backup set and downloads that backup's index. It then deletes the local old index files
 * and renames the downloaded index into the old index location. getTaskResultOnSuccess reports
 * these values and whether a last backup date was found.
 */
package com.jalvelio.agentservice.account;

import static com.jalvelio.agentframework.util.Shortcuts.$L;

import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.index.IndexStore;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.tasks.AbstractCompoundServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.CreateAccountSuccess;
import com.jalvelio.agentframework.tasks.dto.GetBackupDatesSuccess;
import com.jalvelio.agentframework.tasks.dto.ReconnectAccountSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.logging.BasicTaskLogger;
import com.jalvelio.agentservice.storedbackups.DownloadBackupIndexTask;
import com.jalvelio.agentservice.storedbackups.GetBackupDatesTask;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The priority of 999 is also passed to the base class constructor below.
 */
@TaskId(value = 40)
@TaskPriority(value = 999)
public class ReconnectAccountTask extends AbstractCompoundServiceTask {


	private static final Logger log = Logger.getLogger(ReconnectAccountTask.class);

	/**
	 * Codes 30 to 45 have the same values as in ConnectAccountTask, because that task's code is
	 * copied through unchanged; codes 46 to 50 are set only by this task.
	 */
	public static final int ERROR_NO_SUCH_GROUP = 30;
	public static final int ERROR_OUT_OF_GROUP_SPACE = 31;
	public static final int ERROR_WRONG_GROUP_CREATE_KEY = 32;
	public static final int ERROR_ACCOUNT_SETTINGS_NOT_SAVED = 34;
	public static final int ERROR_AUTHENTICATION_FAILED = 35;
	public static final int ERROR_INVALID_ACCOUNT_NAME = 36;
	public static final int ERROR_INVALID_ACCOUNT_PASSWORD = 37;
	public static final int ERROR_INVALID_ACCOUNT_ENC_KEY = 38;
	public static final int ERROR_INVALID_GROUP_NAME = 39;
	public static final int ERROR_INVALID_GROUP_CREATE_KEY = 40;
	public static final int ERROR_INVALID_PLATFORM_ADDRESS = 41;
	public static final int ERROR_ENCRYPTION_KEY_MISMATCH = 42;
	public static final int ERROR_PASSWORD_MISMATCH = 43;
	public static final int ERROR_COULD_NOT_DELETE_OLD_INDEX = 44;
	public static final int ERROR_OTHER = 45;

	public static final int ERROR_NO_SUCH_ACCOUNT = 46;
	public static final int ERROR_OBTAINING_LAST_BACKUP_DATE = 47;
	public static final int ERROR_DOWNLOADING_INDEX = 48;
	public static final int ERROR_COULD_NOT_MOVE_INDEX = 50;

	private final AccountDetails accountDetails;
	private final BackupSetManagerI backupSetManager;
	private final IndexStore indexStore;

	private String accountGuid;
	private boolean accountRegistered;
	private long accountLimit;
	/**
	 * Stays null when the server has no online dates; the success result's last-backup-available
	 * flag is derived from it.
	 */
	private Date lastBackupDate;

	private DecoupledStreamProvider decoupledStreamProvider;
	
	/**
	 * Each argument is checked for null. Most of them throw ArgumentNullException, but
	 * decoupledStreamProvider goes through Preconditions and throws NullPointerException.
	 */
	public ReconnectAccountTask(BackupSetManagerI backupSetManager, DecoupledStreamProvider decoupledStreamProvider, IndexStore indexStore, AccountDetails accountDetails) {
		super(999);
		if (backupSetManager == null) {
			throw new ArgumentNullException("backupSetManager");
		}
		Preconditions.checkNotNull(decoupledStreamProvider, "decoupledStreamProvider");
		if (indexStore == null) {
			throw new ArgumentNullException("indexStore");
		}
		if (accountDetails == null) {
			throw new ArgumentNullException("accountDetails");
		}

		this.backupSetManager = backupSetManager;
		this.decoupledStreamProvider = decoupledStreamProvider;
		this.indexStore = indexStore;
		this.accountDetails = accountDetails;
	}

	@Override
	public void doTask() {

		// Every subtask gets this logger, so its progress is written to this task's progress log.
		final com.jalvelio.agentframework.logging.Logger logCapturer = new BasicTaskLogger(progressLog, null);

		logCapturer.prlog($L("RECONNECT_Connecting_to_sp_account"));

		// The true argument selects the reconnect mode of ConnectAccountTask.
		final ConnectAccountTask connectTask = new ConnectAccountTask(this.backupSetManager, this.accountDetails, true);

		this.invokeSubTask(logCapturer, connectTask);

		final int error = connectTask.getTaskErrorCode();
		if (error != 0) {
			// ConnectAccountTask maps error -5 with response 4 to ERROR_OTHER; that case is
			// narrowed here to ERROR_NO_SUCH_ACCOUNT (46), and any other code is passed through
			// with the subtask's message.
			if (error == ConnectAccountTask.ERROR_OTHER) {
				final ErrorResponse commsError = connectTask.getDelegate().getError();
				if (commsError.getErrorCode() == -5) {
					switch (commsError.getResponseCode()) {
					case 4:
						this.errorCode = ReconnectAccountTask.ERROR_NO_SUCH_ACCOUNT;
						this.setTaskMessage($L("RECONNECT_Account_not_found", this.accountDetails.getBackupGroupName() + '\\' + this.accountDetails.getAccountName()));
						return;
					default:
						break;
					}
				}
			}
			errorCode = error;
			this.setTaskMessage(connectTask.getTaskMessage());
			return;
		}

		// A successful connect subtask is expected to produce a CreateAccountSuccess; the cast
		// fails with ClassCastException otherwise.
		final CreateAccountSuccess connectResult = (CreateAccountSuccess) connectTask.getTaskResult().getSuccess();

		this.accountGuid = connectResult.getAccountGuid();

		this.accountRegistered = connectResult.isAccountRegistered();

		this.accountLimit = connectResult.getAccountLimit();

		logCapturer.prlog($L("RECONNECT_Retrieving_recent"));

		final GetBackupDatesTask bd = new GetBackupDatesTask();

		this.invokeSubTask(logCapturer, bd);

		if (bd.getTaskErrorCode() != 0) {
			errorCode = ReconnectAccountTask.ERROR_OBTAINING_LAST_BACKUP_DATE;
			this.setTaskMessage($L("RECONNECT_Get_dates_error", bd.getTaskMessage()));
			return;
		}
		final GetBackupDatesSuccess result = (GetBackupDatesSuccess) bd.getTaskResult().getSuccess();
		final List<Date> datesOnline = result.getOnlineDates();

		// With no online dates the task ends with error code 0 and a null last backup date, so it
		// counts as a success with no backup available.
		if (datesOnline.isEmpty()) {
			// if there is nothing to download, we already know we've succeeded
			return;
		}

		// The entry at index 0 is used as the last backup date and to look up the index to
		// download.
		this.lastBackupDate = datesOnline.get(0);

		final IndexInfo index = this.indexStore.getIndex(this.lastBackupDate);

		// set the last backup time ...
		this.backupSetManager.setLastBackupTime(this.backupSetManager.getActiveBackupSetID(), this.lastBackupDate);

		logCapturer.prlog($L("RECONNECT_Downloading_most_recent_index", index.getDescription()));

		final DownloadBackupIndexTask getIndexTask = new DownloadBackupIndexTask(backupSetManager, decoupledStreamProvider, index);
		this.invokeSubTask(logCapturer, getIndexTask);

		if (getIndexTask.getTaskErrorCode() != 0) {
			this.errorCode = ReconnectAccountTask.ERROR_DOWNLOADING_INDEX;
			setTaskMessage($L("RECONNECT_Index_download_error", getIndexTask.getTaskMessage()));
			return;
		}

		// delete obsolete local store
		final File db = Files.getFile(Files.OLD_INDEX_DATABASE);
		if (db.exists()) {
			if (!db.delete()) {
				errorCode = ReconnectAccountTask.ERROR_COULD_NOT_DELETE_OLD_INDEX;
				this.setTaskMessage($L("RECONNECT_Error_deleting_old_db", db.getAbsolutePath()));
				return;
			}
		}
		final File idx = Files.getFile(Files.OLD_INDEX);
		if (idx.exists()) {
			if (!idx.delete()) {
				errorCode = ReconnectAccountTask.ERROR_COULD_NOT_DELETE_OLD_INDEX;
				this.setTaskMessage($L("RECONNECT_Error_deleting_old_idx", idx.getAbsolutePath()));
				return;
			}
		}

		// move the downloaded index file to the old index location
		final File serverIdx = new File(index.getAbsolutePath());
		if (!serverIdx.renameTo(idx)) {
			errorCode = ReconnectAccountTask.ERROR_COULD_NOT_MOVE_INDEX;
			this.setTaskMessage($L("RECONNECT_Error_moving_new_db", db.getAbsolutePath()));
			return;
		}
	}

	/**
	 * The GUID, registered flag and limit come from the connect subtask. The availability flag is
	 * true only when an online date was found.
	 */
	protected TaskSuccessResult getTaskResultOnSuccess() {
		final ReconnectAccountSuccess result = new ReconnectAccountSuccess();
		result.setAccountGuid(this.accountGuid);
		result.setAccountRegistered(this.accountRegistered);
		result.setAccountLimit(this.accountLimit);
		result.setLastBackupAvailable(this.lastBackupDate != null);
		result.setLastBackupDate(this.lastBackupDate);
		return result;
	}

}
