/*
 * Each XML-RPC entry builds its account task and hands it to the shared TaskExecutor through
 * execute, returning the id that executeTask answers. Create and reconnect both use details to
 * turn the flat arguments and the loosely typed properties map into an AccountDetails. Reconnect
 * also takes a stream provider built from the current user settings and the index store from the
 * Manager. Retrieving settings logs in with the password currently stored in the account settings
 * that getSettings exposes.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.account.AccountI;
import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.account.AccountXmlRpc;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.index.IndexStore;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.stream.decoupled.SnappedDecoupledIOSettings;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The storage platform account of the service: its settings, and the account tasks the console starts over XML-RPC
 * (each call answers the tracking id of the queued task).
 */
public class AccountManager implements AccountXmlRpc, AccountI {

	@Override
	public Properties getSettings() {
		return BackupCoreFactory.getAccountSettings();
	}

	@Override
	public String startCreateAccountTask(String server, String group, String groupKey, String account,
			String password, String key, Map<String, Object> properties) {
		return execute(new ConnectAccountTask(Manager.getInstance().getBackupSetManager(),
				details(server, group, groupKey, account, password, key, properties)));
	}

	@Override
	public String startReconnectAccountTask(String server, String group, String groupKey, String account,
			String password, String key, Map<String, Object> properties) {
		Manager manager = Manager.getInstance();
		DecoupledStreamProvider streams = new DecoupledStreamProvider(
				new SnappedDecoupledIOSettings(manager.getCoreFactory().getUserSettings()));
		return execute(new ReconnectAccountTask(manager.getBackupSetManager(), streams, manager.get(IndexStore.class),
				details(server, group, groupKey, account, password, key, properties)));
	}

	@Override
	public String startChangeAccountPasswordTask(String oldPassword, String newPassword) {
		return execute(new ChangeAccountPasswordTask(oldPassword, newPassword));
	}

	@Override
	public String startChangeEncryptionKeyTask(String oldKey, String newKey) {
		return execute(new ChangeEncryptionKeyTask(oldKey, newKey));
	}

	@Override
	public String startRetrieveSettingsTask() {
		// The stored password is read when this is called. If none is stored, the task receives
		// null as its login password.
		String password = getSettings().getProperty(AccountSetting.PASSWORD.getPropertyCode());
		return execute(new RetrieveSettingsTask(password, BackupCoreFactory.getUserSettingsManager()));
	}

	private static String execute(Task task) {
		return Manager.getInstance().get(TaskExecutor.class).executeTask(task);
	}

	/**
	 * The account details; properties may hold maps under "proxy" (type, host, port, username, password), "dialup"
	 * (connection, username, password) and "extra" (custom field names and values).
	 */
	@SuppressWarnings("unchecked")
	private static AccountDetails details(String server, String group, String groupKey, String account,
			String password, String key, Map<String, Object> properties) {
		AccountDetails details = new AccountDetails();
		details.setAccountServerAddress(server);
		details.setBackupGroupName(group);
		details.setBackupGroupCreateKey(groupKey);
		details.setAccountName(account);
		details.setAccountPassword(password);
		details.setEncryptionKey(key);
		// A default Proxy is set first, so the details carry a proxy even when properties is null
		// or holds no "proxy" map.
		details.setProxy(new Proxy());
		if (properties == null)
			return details;
		// A value that is not a Map under these keys throws ClassCastException here. Entries that
		// are not Strings inside the map fail only when they are read as Strings.
		Map<String, String> proxy = (Map<String, String>) properties.get("proxy");
		if (proxy != null) {
			try {
				// Any type other than "SOCKS", in any case, gives HTTP, and so does a missing
				// type. For example, "socks" gives SOCKS and "https" gives HTTP.
				Proxy.Type type = "SOCKS".equalsIgnoreCase(proxy.get("type")) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
				// A missing or non-numeric port makes Integer.parseInt throw
				// NumberFormatException, which reaches the caller unwrapped. Only
				// URISyntaxException is turned into IllegalArgumentException.
				details.setProxy(new Proxy(type, proxy.get("host"), Integer.parseInt(proxy.get("port")),
						proxy.get("username"), proxy.get("password")));
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException("Invalid proxy " + proxy.get("host"), e);
			}
		}
		Map<String, String> dialup = (Map<String, String>) properties.get("dialup");
		if (dialup != null)
			details.setDialUpSettings(new DialupSettingsDao(dialup.get("connection"), dialup.get("username"),
					dialup.get("password")));
		Map<String, String> extra = (Map<String, String>) properties.get("extra");
		if (extra != null) {
			// Each "extra" entry becomes one NameValuePair, in the map's iteration order. An empty
			// map still sets an empty list rather than null.
			List<NameValuePair<String, String>> info = new ArrayList<NameValuePair<String, String>>();
			for (Map.Entry<String, String> field : extra.entrySet())
				info.add(new NameValuePair<String, String>(field.getKey(), field.getValue()));
			details.setAdditionalInfo(info);
		}
		return details;
	}
}
