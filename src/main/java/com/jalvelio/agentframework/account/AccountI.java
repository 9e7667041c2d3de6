package com.jalvelio.agentframework.account;

import java.util.Properties;

/**
 * The storage platform account the agent logs in with.
 */
public interface AccountI {
	/**
	 * The account settings (see {@link AccountSetting}).
	 */
	Properties getSettings();
}
