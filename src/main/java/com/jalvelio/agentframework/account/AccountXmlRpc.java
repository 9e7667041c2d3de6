package com.jalvelio.agentframework.account;

import java.util.Map;

/**
 * XML-RPC interface to the account tasks of the service; each method returns the tracking id of the task it started.
 */
public interface AccountXmlRpc {
	String startCreateAccountTask(String server, String group, String groupKey, String account, String password,
			String key, Map<String, Object> properties);

	String startReconnectAccountTask(String server, String group, String groupKey, String account, String password,
			String key, Map<String, Object> properties);

	String startChangeAccountPasswordTask(String oldPassword, String newPassword);

	String startChangeEncryptionKeyTask(String oldKey, String newKey);

	String startRetrieveSettingsTask();
}
