/*
 * Connection class that wires four operation helpers, for restore, account, backup and search, to
 * this connection and forwards every operation to them. The constructor creates each helper with
 * this connection. init must then run before operations are used: it checks the descriptor
 * provider, builds the data-pack and decoupled stream providers from the user settings,
 * initialises each helper, and finally runs the base class init. The remaining methods are
 * one-line delegations, mostly overrides of the base class's operation hooks.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.account.AccountSettingsDao;
import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.datapackformat.DataPackSettings;
import com.jalvelio.agentframework.datapackformat.DataPackSettingsImpl;
import com.jalvelio.agentframework.datapackformat.DataPackStreamProvider;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.ApplicationDescriptorProvider;
import com.jalvelio.agentframework.spcomms.InvalidConfigurationException;
import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentservice.spcomms.account.AccountOperations;
import com.jalvelio.agentservice.spcomms.backup.BackupOperations;
import com.jalvelio.agentservice.spcomms.restore.RestoreOperations;
import com.jalvelio.agentservice.spcomms.search.SearchOperations;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.decoupled.BasicDecoupledIOSettings;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public abstract class SpConnection extends SpConnectionContext {

  private RestoreOperations restoreOperations;
  private AccountOperations accountOperations;
  private BackupOperations backupOperations;
  private SearchOperations searchOperations;

  /**
   * Helpers are created here, not in init, so they exist before any init call; each keeps a
   * reference to this connection.
   */
  public SpConnection() {
    this.restoreOperations = new RestoreOperations(this);
    this.accountOperations = new AccountOperations(this);
    this.backupOperations = new BackupOperations(this);
    this.searchOperations = new SearchOperations(this);

  }

  @Override
  public void init(final ApplicationDescriptorProvider applicationDescriptorProvider, Properties accountSettings,
      final AccountSettingsDao accountSettingsDAO, final AppDefaultsI appDefaults, final UserSettings userSettings,
      final LbpRequest request)
      throws InvalidConfigurationException {

    // Checked before any helper is initialised, so a missing provider leaves all four helpers
    // untouched.
    if (applicationDescriptorProvider == null) {
      throw new ArgumentNullException("applicationDescriptorProvider");
    }

    // Both stream providers are derived from the user settings and handed only to the restore
    // helper.
    DataPackSettings dataPackSettings = new DataPackSettingsImpl(userSettings);
    DataPackStreamProvider dataPackStreamProvider = new DataPackStreamProvider(dataPackSettings);
    DecoupledStreamProvider decoupledStreamProvider = new DecoupledStreamProvider(new BasicDecoupledIOSettings(
        userSettings));

    // init requestOperations
    restoreOperations.init(userSettings, dataPackStreamProvider, decoupledStreamProvider);
    accountOperations.init(appDefaults);
    backupOperations.init(userSettings);
    // The base class init runs only after all four helpers have been initialised, and receives the
    // same arguments this init was given.
    searchOperations.init();

    // init base SPConnection class
    super.init(applicationDescriptorProvider, accountSettings, accountSettingsDAO, appDefaults, userSettings, request);
  }

  /**
   * Restore entry points, including both restoreDateList overloads, pass straight to the restore
   * helper and propagate its exceptions.
   */
  public void restoreDateList() throws TransferException, IOException, InterruptedException {
    restoreOperations.restoreDateList();
  }

  public void restoreBackupSetDateList(UUID backupSetGuid) throws TransferException, IOException, InterruptedException {
    restoreOperations.restoreBackupSetDateList(backupSetGuid);
  }

  public void restoreFiles() throws IOException, TransferException, InterruptedException {
    restoreOperations.restoreFiles();
  }

  /**
   * The do-prefixed hooks delegate to the helper for their area without declaring checked
   * exceptions.
   */
  @Override
  public void doRestoreBackupSetDateList(final UUID backupSetGuid) {
    restoreOperations.doRestoreBackupSetDateList(backupSetGuid);
  }

  public void restoreDateList(UUID backupSetGuid) throws TransferException, IOException, InterruptedException {
    restoreOperations.restoreDateList(backupSetGuid);
  }

  @Override
  public void doPushRestore() {
    restoreOperations.doPushRestore();
  }

  @Override
  public void doRestoreDateList() {
    restoreOperations.doRestoreDateList();
  }

  @Override
  public void doGetArcFiles() {
    restoreOperations.doGetArcFiles();
  }

  @Override
  public void doGetArcDir() {
    restoreOperations.doGetArcDir();
  }

  /**
   * Account changes, key and password updates, and disabling are all handled by the account
   * helper.
   */
  @Override
  public void createNewUser() {
    accountOperations.createNewUser();
  }

  @Override
  public void changeKey() {
    accountOperations.changeKey();
  }

  @Override
  public void changePassword() {
    accountOperations.changePassword();
  }

  @Override
  public void disableAccount() throws TransferException, IOException, InterruptedException {
    accountOperations.disableAccount();
  }

  @Override
  protected void attemptAccountChange(String newGroupName, String newUsername) throws IOException {
    accountOperations.attemptAccountChange(newGroupName, newUsername);
  }

  /**
   * The analysis is stored by the backup helper, which also answers the limit, transfer and
   * analysis queries below.
   */
  public void setBackupAnalysis(BackupAnalysisI analysis) {
    backupOperations.setBackupAnalysis(analysis);
  }

  @Override
  public boolean isBackupTransferOk() {
    return backupOperations.isBackupTransferOk();
  }

  public float getHardBackupLimit() {
    return backupOperations.getHardBackupLimit();
  }

  public int getBackupLimit() {
    return backupOperations.getBackupLimit();
  }

  @Override
  public void doNotifyFailedBackup() {
    backupOperations.doNotifyFailedBackup();
  }

  /**
   * Forwards to transferBackup with the directory unchanged.
   */
  @Override
  public void doBackup(File backupDir) {
    backupOperations.transferBackup(backupDir);
  }

  @Override
  protected String getBackupAnalysis() {
    return backupOperations.getBackupAnalysis();
  }

  @Override
  protected void sendBackupSize(long size) throws IOException {
    backupOperations.sendBackupSize(size);
  }

  /**
   * Searches use the search helper, whose init took no arguments.
   */
  @Override
  public void doFileSearch() {
    searchOperations.doFileSearch();
  }
}
