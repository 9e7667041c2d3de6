/*
 * Connects the agent to a server account as a comms task. onPreComms validates the account
 * details. When they are valid, it clears the connection and CRL files and the backup times,
 * stores the proxy and server settings, and removes old index files. onCommsError turns the
 * server's error and response codes into this class's error constants. onCommsOk merges the
 * command's connection properties into the account settings, stores the account limits, creates
 * the working directories and deletes the old index database. The registered flag is shared by the
 * event listener, onPreComms and onCommsOk, and getTaskResultOnSuccess reports it with the GUID
 * and limit that onCommsOk gathered.
 */
package com.jalvelio.agentservice.account;

import static com.jalvelio.agentframework.util.Shortcuts.$L;

import com.jalvelio.agentframework.account.AccountDetailsValidation;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.os.dialup.DialupManager;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.spcomms.LbpEvent;
import com.jalvelio.agentframework.spcomms.LbpEventListener;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.CreateAccountSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.cache.CacheFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.tasks.AbstractCommsTask;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.setting.PropertyStore;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The priority of 999 matches ReconnectAccountTask, which passes 999 to its base class and runs
 * this task as a subtask.
 */
@TaskId(value = 37)
@TaskPriority(value = 999)
public class ConnectAccountTask extends AbstractCommsTask {

    private static final Logger log = Logger.getLogger(ConnectAccountTask.class);

    /**
     * These codes are stored in errorCode, and ReconnectAccountTask copies them unchanged into its
     * own error code and declares the same numbers, so a value changed here must also be changed
     * there.
     */
    public static final int ERROR_NO_SUCH_GROUP = 30;
    public static final int ERROR_OUT_OF_GROUP_SPACE = 31;
    public static final int ERROR_WRONG_GROUP_CREATE_KEY = 32;
    public static final int ERROR_ACCOUNT_ALREADY_EXISTS = 33;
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

    private final AccountDetails accountDetails;
    /**
     * True only when built by ReconnectAccountTask through the package-private constructor; it is
     * passed to ConnectAccountCommand and passed negated as the last argument of
     * AccountDetailsValidation.validate.
     */
    private final boolean reconnect;
    private final BackupSetManagerI backupSetManager;

    /**
     * Written from three places: the event listener, onPreComms (set to true before the request)
     * and onCommsOk's reading of it; onCommsOk then stores it as the account's userstatus.
     */
    private boolean registered;
    /**
     * Both stay at their defaults (null and 0) unless onCommsOk reaches them, so the success
     * result is only complete after a successful response.
     */
    private String accountGuid;
    private long accountLimit;

    /**
     * Public entry point for a new connection; it always uses reconnect = false.
     */
    public ConnectAccountTask(final BackupSetManagerI backupSetManager, final AccountDetails input) {
        this(backupSetManager, input, false);
    }

    /**
     * The command is built by the super call from the raw arguments, so the null checks below run
     * only after it exists; a null argument still ends construction with ArgumentNullException.
     */
    ConnectAccountTask(final BackupSetManagerI backupSetManager, final AccountDetails accountDetails, final boolean reconnect) {
        super(new ConnectAccountCommand(accountDetails, reconnect));
        this.backupSetManager = backupSetManager;
        this.accountDetails = accountDetails;
        this.reconnect = reconnect;
        if (backupSetManager == null) {
            throw new ArgumentNullException("backupSetManager");
        }
        if (accountDetails == null) {
            throw new ArgumentNullException("accountDetails");
        }
        // the registered flag can be obtained only from the LBP_EVENTS, so we
        // need to grab the event
        getDelegate().setLBPEventListener(new LbpEventListener() {
            @Override
            public void statusEvent(final LbpEvent event) {
                // Only event id 1 is acted on; its source is cast to SpConnectionI to read the
                // registration state, and every other event id is ignored.
                switch (event.getId()) {
                    case 1:
                        registered = ((SpConnectionI) event.getSource()).isRegistered();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Deletes the last-backup index, the old index database, the old and patched indexes and the
     * ".z" companion of the backup index file; delete results are ignored, so files that do not
     * exist cause no error.
     */
    private void doCleanup(final boolean clearCache) {
        Files.getFile(Files.LAST_BACKUP_IDX).delete();
        Files.getFile(Files.OLD_INDEX_DATABASE).delete();
        Files.getFile(Files.OLD_INDEX).delete();
        Files.getFile(Files.PATCHED_INDEX).delete();
        new File(Files.getFile(Files.BACKUP_IDX_FILE).getAbsolutePath() + ".z")
                .delete();
        // Only onPreComms calls this, and it passes true, so the shared cache is cleared along
        // with the files.
        if (clearCache) {
            CacheFactory.getInstance().clearCache();
        }
    }

    /**
     * Creates the backup, cache, log and database directories for the given user settings when
     * they are absent; the mkdirs results are not checked.
     */
    private void makeDirectories(final UserSettings userSettings) {
        File tempDir = Files.getFile(AppFile.BACKUP_DIR, userSettings);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        tempDir = Files.getFile(AppFile.CACHE_DIR, userSettings);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        tempDir = Files.getFile(Files.LOG_DIR, userSettings);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        tempDir = Files.getFile(Files.DB_DIR, userSettings);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
    }

    @Override
    protected void onPreComms() throws Exception {
        // The message names the account as group\account, for example group "sales" and account
        // "pc1" give "sales\pc1".
        setTaskMessage($L("ACCOUNT_CONNECT_Creating_account", accountDetails
                .getBackupGroupName()
                + "\\" + accountDetails.getAccountName()));
        setSubTaskDescription($L("ACCOUNT_CONNECT_Validating_account_details"));
        // Each field has three failure results (LONG, NULL, SHORT), and all three map to one error
        // code; an early return leaves errorCode set and skips every file and settings change
        // below.
        switch (AccountDetailsValidation
                .validate(accountDetails.getAccountServerName(), accountDetails.getBackupGroupName(), accountDetails.getBackupGroupCreateKey(), accountDetails.getAccountName(), accountDetails
                                .getAccountPassword(),
                        accountDetails.getEncryptionKey(), !reconnect)) {
            case ACCOUNT_NAME_LONG:
            case ACCOUNT_NAME_NULL:
            case ACCOUNT_NAME_SHORT:
                errorCode = ERROR_INVALID_ACCOUNT_NAME;
                setTaskMessage($L("ACCOUNT_CONNECT_Invalid_account_name"));
                return;
            case ACCOUNT_PASSWORD_LONG:
            case ACCOUNT_PASSWORD_NULL:
            case ACCOUNT_PASSWORD_SHORT:
                errorCode = ERROR_INVALID_ACCOUNT_PASSWORD;
                setTaskMessage($L("ACCOUNT_CONNECT_Invalid_account_password"));
                return;
            case ACCOUNT_KEY_LONG:
            case ACCOUNT_KEY_NULL:
            case ACCOUNT_KEY_SHORT:
                errorCode = ERROR_INVALID_ACCOUNT_ENC_KEY;
                setTaskMessage($L("ACCOUNT_CONNECT_Invalid_encryption_key"));
                return;
            case GROUP_NAME_LONG:
            case GROUP_NAME_NULL:
            case GROUP_NAME_SHORT:
                errorCode = ERROR_INVALID_GROUP_NAME;
                setTaskMessage($L("ACCOUNT_CONNECT_Invalid_group_name"));
                return;
            case GROUP_KEY_LONG:
            case GROUP_KEY_NULL:
            case GROUP_KEY_SHORT:
                errorCode = ERROR_INVALID_GROUP_CREATE_KEY;
                setTaskMessage($L("ACCOUNT_CONNECT_Invalid_group_create_key"));
                return;
            case SERVER_NAME_LONG:
            case SERVER_NAME_NULL:
            case SERVER_NAME_SHORT:
                errorCode = ERROR_INVALID_PLATFORM_ADDRESS;
                setTaskMessage($L("ACCOUNT_CONNECT_Invalid_server_address"));
                return;
            // Any result not listed above counts as valid, and only this branch changes local
            // files and settings.
            default:
                // ok, go on and set the new account up
                setSubTaskDescription($L("ACCOUNT_CONNECT_Preparing"));
                // delete the connection file, if existing
                Files.getFile(AppFile.CONNECTION_FILE).delete();
                // The connection file and the CRL file are removed before the new connection is
                // made.
                Files.getFile(AppFile.CRL_FILE).delete();
                // reset the last backup dates for all backup sets
                final BackupSetList backupSetIds = backupSetManager.listBackupSets();
                // A failure on one backup set is logged and the loop moves on, so the other sets
                // still get their last backup time cleared to null.
                for (final BackupSetId id : backupSetIds.list()) {
                    try {
                        backupSetManager.setLastBackupTime(id, null);
                    } catch (final Exception e) {
                        log.error("Error clearing backup times", e);
                    }
                }
                // save proxy settings
                saveProxySettings();
                // save the new settings
                try {
                    // A failure here sets ERROR_ACCOUNT_SETTINGS_NOT_SAVED and returns before the
                    // cleanup and the dialup setup.
                    saveSpSettings();
                } catch (final Exception e) {
                    errorCode = ERROR_ACCOUNT_SETTINGS_NOT_SAVED;
                    setTaskMessage($L("ACCOUNT_CONNECT_Account_settings_save_error"));
                    return;
                }
                // remove those old archive info files
                doCleanup(true);
                // Registered is reset to true before the request is sent; the event listener may
                // later overwrite it with the connection's own state.
                registered = true;
                // The dialup manager receives the same connection properties that onCommsOk later
                // merges into the account settings.
                DialupManager.getInstance().setDialupProperties(
                        ((ConnectAccountCommand) this.getDelegate()).getConnectionProperties());
        }
    }

    @Override
    protected void onCommsError(final ErrorResponse error) throws Exception {
        // Error code -5 carries a detail response code. For example, error -5 with response 10
        // gives ERROR_WRONG_GROUP_CREATE_KEY (32), while error -5 with response 4 falls to the
        // default and gives ERROR_OTHER. ReconnectAccountTask relies on that ERROR_OTHER case to
        // detect a missing account.
        if (error.getErrorCode() == -5) {
            switch (error.getResponseCode()) {
                case 9: // no such group
                    errorCode = ERROR_NO_SUCH_GROUP;
                    setTaskMessage($L("ACCOUNT_CONNECT_No_such_group"));
                    break;
                case 10: // group create key error
                    errorCode = ERROR_WRONG_GROUP_CREATE_KEY;
                    setTaskMessage($L("ACCOUNT_CONNECT_Group_create_key_mismatch"));
                    break;
                case 19: // no group space
                    errorCode = ERROR_OUT_OF_GROUP_SPACE;
                    setTaskMessage($L("ACCOUNT_CONNECT_Out_of_group_space"));
                    break;
                // Response codes -14 and -5 both mean authentication failed.
                case -14:
                case -5:
                    errorCode = ERROR_AUTHENTICATION_FAILED;
                    setTaskMessage($L("ACCOUNT_CONNECT_Authentication_failed"));
                    break;
                default:
                    errorCode = ERROR_OTHER;
                    // The message includes both raw codes, so codes that are not mapped can still
                    // be seen.
                    setTaskMessage($L("ACCOUNT_CONNECT_Other_error", error.getErrorCode(), error
                            .getResponseCode()));
                    break;
            }
        } else if (error.getErrorCode() == -13) {
            errorCode = ERROR_ACCOUNT_ALREADY_EXISTS;
            setTaskMessage($L("ACCOUNT_CONNECT_Account_already_exists"));
        } else if (error.getErrorCode() == -15) {
            errorCode = ERROR_ENCRYPTION_KEY_MISMATCH;
            setTaskMessage($L("ACCOUNT_CONNECT_Encryption_key_mismatch"));
        } else if (error.getErrorCode() == -14) {
            errorCode = ERROR_PASSWORD_MISMATCH;
            setTaskMessage($L("ACCOUNT_CONNECT_Password_mismatch"));
        } else {
            errorCode = ERROR_OTHER;
            setTaskMessage($L("ACCOUNT_CONNECT_Other_error", error.getErrorCode(), error
                    .getResponseCode()));
        }
    }

    @SuppressWarnings("boxing")
	@Override
    protected void onCommsOk(final Object commsResponse) throws Exception {
        setSubTaskDescription("Finalizing");
        // AccountGUID must already be in the account settings, because toString on its value
        // throws NullPointerException when the key is absent.
        final Properties con = Manager.getInstance().getCoreFactory().getAccountSettings();
        // The GUID is read before putAll and put back after it, so the connection properties
        // cannot replace the stored GUID.
        Object accountGUID = con.get("AccountGUID");
        accountGuid = accountGUID.toString();
        con.putAll(((ConnectAccountCommand) this.getDelegate()).getConnectionProperties());
        con.put("AccountGUID", accountGUID);
        // The registered flag decides the stored userstatus: "registered" when true, "evaluation"
        // when false.
        if (registered) {
            con.put("userstatus", "registered");
        } else {
            con.put("userstatus", "evaluation");
        }
        Manager.getInstance().getCoreFactory().saveAccountSettings();
        // Limit and HardLimit come from the user info properties of the comms request.
        final Properties props = getCommsRequest().getUserInfoProperties();
        final String limit = props.getProperty("Limit");
        final String hardlimit = props.getProperty("HardLimit");
        final UserSettings userSettings = BackupCoreFactory.getUserSettingsManager()
                .getUserSettings();
        // The four settings change only when Limit is present. HardLimit is written even when it
        // is null, the last-created marker becomes -1 and the failed-retry setting is cleared.
        if (limit != null) {
            UserSetting.BACKUP_ACCOUNT_LIMIT.setValue(userSettings, limit);
            UserSetting.BACKUP_ACCOUNT_HARD_LIMIT.setValue(userSettings, hardlimit);
            UserSetting.BACKUP_LAST_CREATED.setValue(userSettings, -1L);
            UserSetting.BACKUP_RETRY_FAILED.setValue(userSettings, null);
        }
        // The stored limit is scaled by 1024 * 1024, so a setting of 500 gives 524,288,000. It is
        // read even when Limit was absent, in which case the previously stored value is used.
        accountLimit = UserSetting.BACKUP_ACCOUNT_LIMIT.getLong(userSettings);
        accountLimit *= (1024 * 1024);
        // The settings are saved twice, once through the UserSettings object and once through
        // BackupCoreFactory. An IOException from either is thrown again with a localized message
        // and the original as its cause.
        try {
            userSettings.save();
            BackupCoreFactory.saveUserSettings();
        } catch (final IOException e) {
            throw new IOException($L("ACCOUNT_CONNECT_Error_saving_user_settings"), e);
        }
        // The directories are created after the save, so their paths follow the new settings.
        makeDirectories(userSettings);
        // Remove the old index database file.
        final File f = Files.getFile(AppFile.OLD_INDEX_DATABASE);
        // Failing to delete this file sets ERROR_COULD_NOT_DELETE_OLD_INDEX, but the account and
        // user settings saved above stay saved.
        if (f.exists()) {
            if (!f.delete()) {
                setTaskMessage($L("ACCOUNT_CONNECT_Error_deleting_old_db", f.getAbsolutePath()));
                errorCode = ERROR_COULD_NOT_DELETE_OLD_INDEX;
                return;
            }
        }
        setTaskMessage($L("ACCOUNT_CONNECT_Done"));
        setSubTaskDescription($L("ACCOUNT_CONNECT_Done"));
    }

    @Override
    protected TaskSuccessResult getTaskResultOnSuccess() {
        // Built from the fields that onCommsOk and the event listener filled in;
        // ReconnectAccountTask casts this result to CreateAccountSuccess.
        final CreateAccountSuccess result = new CreateAccountSuccess();
        result.setAccountGuid(accountGuid);
        result.setAccountRegistered(registered);
        result.setAccountLimit(accountLimit);
        return result;
    }

    // handle the saving of proxy setting values
    private void saveProxySettings() throws IOException {
        // The proxy from the account details goes into the core factory's user settings, which are
        // then saved.
        final UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
        UserSetting.CONNECTION_PROXY.setValue(userSettings, accountDetails.getProxy());
        Manager.getInstance().getCoreFactory().saveUserSettings();
    }

    // handle the saving of the connection settings
    private void saveSpSettings() throws IOException {
        // SSL_SERVER is stored as host and port joined by a colon, so server "srv" with port 443
        // gives "srv:443".
        final PropertyStore propertyStore = PropertyStore.getDefaultsPropertyStore();
        final java.util.Properties props = propertyStore.getProperties();
        props.setProperty("SSL_SERVER", accountDetails.getAccountServerName() + ':'
                + accountDetails.getAccountServerPort());
        // Properties rejects null values, so a null group name or create key throws
        // NullPointerException here. onPreComms catches it and sets
        // ERROR_ACCOUNT_SETTINGS_NOT_SAVED.
        props.setProperty("GROUP_NAME", accountDetails.getBackupGroupName());
        props.setProperty("CREATE_KEY", accountDetails.getBackupGroupCreateKey());
        // The changed properties are written back to the default property store.
        propertyStore.setProperties(props);
    }
}
