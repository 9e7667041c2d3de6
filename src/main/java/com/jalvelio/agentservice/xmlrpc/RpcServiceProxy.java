/*
 * Implements MainRpcServices by passing each call on to the service, its tasks, the backup tree,
 * the global exclusion list or the lock-down store. Results are turned into plain lists, maps and
 * strings. Remote credentials are kept per thread: whoever dispatches a remote call sets them with
 * setRemoteCredentials on the serving thread, and authenticate checks them. A thread-local value
 * stays until removed, so the dispatcher should call setRemoteCredentials(null) after the call.
 */
package com.jalvelio.agentservice.xmlrpc;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.optionsdialog.ExcludedList;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.XmlRpcUtils;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.settings.Loader;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.ServiceImpl;
import com.jalvelio.agentservice.account.AccountManager;
import com.jalvelio.agentservice.backup.StartSpecificBackup;
import com.jalvelio.agentservice.backuptree.FilterManagerLocalRpcAdapter;
import com.jalvelio.agentservice.backuptree.remote.BackupSelectionRpcImpl;
import com.jalvelio.agentservice.changejournal.ChangeJournalFacade;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.collector.BackupTreeService;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.plugin.ExecuteRequest;
import com.jalvelio.agentservice.restore.PullRestoreTask;
import com.jalvelio.agentservice.restore.RestoreTaskOptions;
import com.jalvelio.agentservice.storedbackups.GetBackupDates;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.stream.decoupled.SnappedDecoupledIOSettings;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The main XML-RPC services of the service ({@link MainRpcServices}), served over the {@link ServiceImpl}: backups,
 * status, restores, global exclusions, system settings and plug-in requests. It also checks the credentials of
 * calls that come in through the remote management server.
 */
public class RpcServiceProxy implements MainRpcServices {

	private static final Logger log = Logger.getLogger(RpcServiceProxy.class);

	/** The "Authorization" header of the remote call the current thread serves; null for a local call. */
	private static final ThreadLocal<String> remoteCredentials = new ThreadLocal<String>();

	/**
	 * Flags for selecting: a persistent user choice that includes the node.
	 */
	private static final SelectionFlagSet INCLUDE = new SelectionFlagSet(
			new NodeFlag[] {NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED});
	/**
	 * Same flags as INCLUDE without INCLUDED, so the node stays a persistent user choice but is no
	 * longer included.
	 */
	private static final SelectionFlagSet DESELECT = new SelectionFlagSet(
			new NodeFlag[] {NodeFlag.USER, NodeFlag.PERSISTENT});

	private final ServiceImpl service;

	/**
	 * Every account task call goes to this one manager.
	 */
	private final AccountManager accountManager = new AccountManager();

	/**
	 * Created on first use by getBackupSelectionRpc and kept for later calls.
	 */
	private BackupSelectionRpcImpl backupSelectionRpc;

	public RpcServiceProxy(ServiceImpl service) {
		this.service = service;
	}

	/** Marks the current thread as serving a remote call with the given "Authorization" header (null: none). */
	public static void setRemoteCredentials(String authorizationHeader) {
		// Removing instead of storing null makes get return null again, which authenticate treats
		// as a local call.
		if (authorizationHeader == null)
			remoteCredentials.remove();
		else
			remoteCredentials.set(authorizationHeader);
	}

	/**
	 * Checks that the current call may use the area: local calls may; a remote call must carry the credentials of
	 * the remote management user (SERVICE_RPC_SERVER_USER/PASS, when custom access is allowed) or of the account
	 * (when storage platform access is allowed).
	 *
	 * @throws SecurityException when it may not
	 */
	public static void authenticate(String area) {
		// No header on this thread means a local call, which is let through without checks.
		String header = remoteCredentials.get();
		if (header == null)
			return;
		String[] credentials = basicCredentials(header);
		// A header that is not Basic, has bad Base64 or has no colon is refused just like wrong
		// credentials.
		if (credentials == null || !isAccepted(credentials[0], credentials[1])) {
			log.warn("Remote call refused for " + area);
			throw new SecurityException("Not authorized for " + area);
		}
	}

	private static String[] basicCredentials(String header) {
		// The prefix match ignores case, so "basic " also passes; its 6 characters are skipped
		// before decoding.
		if (!header.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String text;
		try {
			// Trimming allows extra spaces after "Basic". The decoder throws
			// IllegalArgumentException on malformed Base64, which is turned into a refusal.
			text = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = text.indexOf(':');
		// Splits at the first colon only, e.g. "admin:pw:key" gives user "admin" and password
		// "pw:key", so passwords may contain colons.
		return colon < 0 ? null : new String[] {text.substring(0, colon), text.substring(colon + 1)};
	}

	private static boolean isAccepted(String user, String password) {
		// Settings are read on every call, so changed credentials or access flags apply to the
		// next request.
		UserSettings settings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
		String customUser = UserSetting.SERVICE_RPC_SERVER_USER.getString(settings);
		// Custom access needs the flag on, a non-empty configured user equal to the given one, and
		// the stored password equal to XmlRpcUtils.getPasswordHash of the given password.
		if (UserSetting.SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS.getBoolean(settings) && !customUser.isEmpty()
				&& customUser.equals(user)
				&& UserSetting.SERVICE_RPC_SERVER_PASS.getString(settings).equals(XmlRpcUtils.getPasswordHash(password)))
			return true;
		// When custom access fails and platform access is off, the call is refused without looking
		// at the account.
		if (!UserSetting.SERVICE_RPC_SERVER_ALLOWSPACCESS.getBoolean(settings))
			return false;
		Properties account = BackupCoreFactory.getAccountSettings();
		String accountName = account.getProperty(AccountSetting.ACCOUNT_NAME.getPropertyCode());
		// The expected password is the account password, a colon and the account key, e.g. "pw"
		// and "k" give "pw:k"; the first-colon split at 581 keeps this intact.
		String accountPassword = account.getProperty(AccountSetting.PASSWORD.getPropertyCode()) + ":"
				+ account.getProperty(AccountSetting.KEY.getPropertyCode());
		// A missing account name refuses every account login.
		return accountName != null && accountName.equals(user) && accountPassword.equals(password);
	}

	/** The handler "selection". */
	public synchronized BackupSelectionRpcImpl getBackupSelectionRpc() {
		// Synchronized, so concurrent first calls still share one instance.
		if (backupSelectionRpc == null)
			backupSelectionRpc = new BackupSelectionRpcImpl();
		return backupSelectionRpc;
	}

	/** The handler "filterManager". */
	public FilterManagerLocalRpcAdapter getFilterManagerRpc() {
		// Unlike the selection handler, a new adapter is made for every call.
		return new FilterManagerLocalRpcAdapter();
	}

	@Override
	public void test(String text) {
		log.info("RPC test: " + text);
	}

	@Override
	public void cancelTask() {
		service.cancelTask();
	}

	/** @return 0 when queued, -1 failed, -2 unknown backup set, -3 nothing selected */
	@Override
	public int startSpecificBackup(String backupSetGuid, boolean allowEmpty) {
		// The status code comes straight from StartSpecificBackup.
		return new StartSpecificBackup(service, backupSetGuid, allowEmpty).execute();
	}

	@Override
	public boolean checkForUpdate() {
		return service.checkForUpdate();
	}

	/** Task id, last message and the progress of the current task and its sub-task. */
	@Override
	public Map<String, Object> getServiceStatusBean() {
		// The task is read once, so all four progress values come from the same task object.
		AbstractServiceTask task = service.getCurrentTask();
		Map<String, Object> bean = new HashMap<String, Object>();
		// These keys are the field names RPC clients read from the returned struct.
		bean.put("taskID", task.getTaskId());
		bean.put("lastMessage", service.getLastBackupMsg());
		bean.put("taskMaximum", task.getTaskProgressMax());
		bean.put("taskCurrentPos", task.getTaskProgressValue());
		bean.put("subTaskMaximum", task.getSubTaskProgressMax());
		bean.put("subTaskCurrentPos", task.getSubTaskProgressValue());
		return bean;
	}

	/** The dates of the backups kept on the storage platform. */
	@Override
	public List<Date> getBackupDates() {
		try {
			// Copies the result into a new ArrayList; any failure becomes IllegalStateException
			// carrying the cause's message.
			return new ArrayList<Date>(new GetBackupDates().execute());
		} catch (Exception e) {
			throw new IllegalStateException("Could not retrieve the backup dates: " + e.getMessage(), e);
		}
	}

	/**
	 * Queues a restore with the options of {@link RestoreTaskOptions} ("date", "extractpath", "filterdate", ...), as
	 * the ICLI's "restore initiate" does: the pull restore reads all of them.
	 */
	@Override
	public void startRestore(Map<String, Object> options) {
		UserSettings settings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
		// The task gets the current user settings and a stream provider built from a snapshot of
		// them, and is handed to the shared TaskExecutor.
		Manager.getInstance().get(TaskExecutor.class).executeTask(new PullRestoreTask(settings,
				new DecoupledStreamProvider(new SnappedDecoupledIOSettings(settings)), new RestoreTaskOptions(options)));
	}

	@Override
	public String getBackupSetXML(BackupSetId backupSetId) {
		try {
			BackupSetI backupSet = BackupSetManagerFactory.getInstance().getBackupSet(backupSetId);
			StringWriter xml = new StringWriter();
			// The XML is written into a StringWriter so it can be returned as one string; any
			// failure, such as an unknown id, becomes IllegalStateException.
			backupSet.save(xml, true, true, true, true, true);
			return xml.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Could not write backup set " + backupSetId, e);
		}
	}

	@Override
	public void selectDefaultBackupSetNode(String path) {
		setDefaultBackupSetSelection(path, INCLUDE);
	}

	@Override
	public void deselectDefaultBackupSetNode(String path) {
		setDefaultBackupSetSelection(path, DESELECT);
	}

	private static void setDefaultBackupSetSelection(String path, SelectionFlagSet selection) {
		BackupTreeService tree = BackupTreeService.getInstance();
		// Locking the tree keeps other callers from switching the active set while it is
		// temporarily the default one.
		synchronized (tree) {
			BackupSetId active = tree.getActiveBackupSetID();
			BackupSetId defaultSet = BackupSetManagerFactory.getInstance().getDefaultBackupSet().getId();
			try {
				tree.setActiveBackupSet(defaultSet);
				tree.setFileSelection(new File(path), selection);
				// Saving happens while the default set is active, so the change is stored for that
				// set.
				tree.saveSelection();
				// The earlier active set is switched back only if there was one and it was not the
				// default set already.
				if (active != null && !active.equals(defaultSet))
					tree.setActiveBackupSet(active);
			} catch (Exception e) {
				throw new IllegalStateException("Could not change the selection of " + path, e);
			}
		}
	}

	@Override
	public List<String> getGlobalFileExclusions() {
		// Returns a copy, so callers cannot change the exclusion list through the result.
		return new ArrayList<String>(ExcludedList.getInstance().getExcludedFiles());
	}

	@Override
	public List<String> getGlobalFolderExclusions() {
		return new ArrayList<String>(ExcludedList.getInstance().getExcludedDirs());
	}

	/** Replaces the folders excluded by name and applies them to the backup sets. */
	@Override
	public void setGlobalExclusions(List<String> files, List<String> folders) throws RpcException {
		// Only an empty file list is accepted, because file exclusions are handled as the
		// "filetypes" setting.
		if (!files.isEmpty())
			throw new RpcException("Global file exclusions are set as file types (system setting \"filetypes\")");
		ExcludedList exclusions = ExcludedList.getInstance();
		// Locking the list keeps a concurrent caller from changing it between the replace and the
		// save.
		synchronized (exclusions) {
			exclusions.setExcludedFolders(folders);
			// If saving fails, the filters are not reloaded.
			if (!exclusions.save())
				throw new RpcException("Could not save the global exclusions");
		}
		// Runs after the lock is released, so reloading does not hold the exclusion list.
		reloadGlobalFilters();
	}

	/** The administrator's lock-down settings ("filetypes", "excludedate", locked parts). */
	@Override
	public Map<String, Object> getSystemSettings() {
		return asMap(PropertyStore.getLockDownPropertyStore());
	}

	/** The lock-down the storage platform's profile imposes. */
	@Override
	public Map<String, Object> getProfiledSystemSettings() {
		return asMap(PropertyStore.getProfiledLockDownPropertyStore());
	}

	/** Replaces the lock-down settings "filetypes" and "excludedate" with the given ones (empty values remove) and applies them. */
	@Override
	public void setSystemSettings(Map<String, Object> settings) {
		try {
			Properties properties = PropertyStore.getLockDownPropertyStore().getProperties();
			// Clearing both keys first means any of them left out of the map ends up removed.
			properties.keySet().removeAll(Arrays.asList("filetypes", "excludedate"));
			for (Map.Entry<String, Object> entry : settings.entrySet()) {
				// A null or empty value removes the key. Other keys in the map are stored as
				// given, and keys not named keep their values. E.g. {filetypes=a, excludedate=b,
				// x=1} plus {filetypes=doc} gives {filetypes=doc, x=1}.
				String value = entry.getValue() == null ? "" : entry.getValue().toString();
				if (value.isEmpty())
					properties.remove(entry.getKey());
				else
					properties.setProperty(entry.getKey(), value);
			}
			Loader.saveLockdownSettings(properties);
		} catch (IOException e) {
			// On a save failure the exception leaves before the reload, so the filters keep their
			// earlier state.
			throw new IllegalStateException("Could not save the system settings", e);
		}
		reloadGlobalFilters();
	}

	private static Map<String, Object> asMap(PropertyStore store) {
		try {
			return store.getPropertiesAsMap();
		} catch (IOException e) {
			throw new IllegalStateException("Could not read the system settings", e);
		}
	}

	private static void reloadGlobalFilters() {
		FilterManagerI filterManager = Manager.getInstance().getCoreFactory().getFilterManager();
		// The exclusions filter is reloaded first so the backup sets get the new rules.
		filterManager.reloadExclusionsFilter();
		try {
			BackupSetManagerFactory.getInstance().resetGlobalFilters(filterManager);
		} catch (Exception e) {
			// Failing to apply the rules to the backup sets is only logged; the setter still
			// returns normally.
			log.error("Could not apply the global exclusions to the backup sets", e);
		}
	}

	/** The proxy the service connects through from now on. */
	@Override
	public void setSystemProxy(Proxy proxy) {
		UserSettings settings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
		// The value is set in memory before saving, so it stays set even when the save then fails.
		UserSetting.CONNECTION_PROXY.setValue(settings, proxy);
		try {
			BackupCoreFactory.saveUserSettings();
		} catch (IOException e) {
			throw new IllegalStateException("Could not save the proxy setting", e);
		}
	}

	@Override
	public boolean isChangeJournalSupported() {
		return ChangeJournalFacade.isChangeJournalSupported();
	}

	/**
	 * Runs a plug-in request "prp://&lt;host&gt;:&lt;plug-in id&gt;/&lt;node path&gt;/&lt;action&gt;[?&lt;query&gt;]" on the
	 * plug-in's node ({@link ExecuteRequest}) and answers the plug-in's result.
	 */
	@Override
	public String executeRequest(String request) {
		try {
			return new ExecuteRequest(request).execute();
		} catch (Exception e) {
			// Any failure, in parsing or in running the request, becomes IllegalArgumentException
			// naming the request.
			throw new IllegalArgumentException("Invalid plug-in request: " + request + ": " + e.getMessage(), e);
		}
	}

	// --- account tasks ---

	@Override
	public String startCreateAccountTask(String server, String group, String groupKey, String account,
			String password, String key, Map<String, Object> properties) {
		// The account task methods return whatever AccountManager returns for each.
		return accountManager.startCreateAccountTask(server, group, groupKey, account, password, key, properties);
	}

	@Override
	public String startReconnectAccountTask(String server, String group, String groupKey, String account,
			String password, String key, Map<String, Object> properties) {
		return accountManager.startReconnectAccountTask(server, group, groupKey, account, password, key, properties);
	}

	@Override
	public String startChangeAccountPasswordTask(String oldPassword, String newPassword) {
		return accountManager.startChangeAccountPasswordTask(oldPassword, newPassword);
	}

	@Override
	public String startChangeEncryptionKeyTask(String oldKey, String newKey) {
		return accountManager.startChangeEncryptionKeyTask(oldKey, newKey);
	}

	@Override
	public String startRetrieveSettingsTask() {
		return accountManager.startRetrieveSettingsTask();
	}
}
