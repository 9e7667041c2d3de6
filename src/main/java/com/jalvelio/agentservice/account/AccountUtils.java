package com.jalvelio.agentservice.account;

import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.setting.PropertyStoreLoadException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/** Reads and writes the encrypted account settings (the connection properties). */
public final class AccountUtils {

	private static final Logger log = Logger.getLogger(AccountUtils.class);

	/** The key the connection properties are kept under; BackupCoreFactory.getAccountSettings reads with it. */
	static final String STORE_KEY = "CONNECTION_STORE_KEY_PLACEHOLDER";

	private AccountUtils() {
	}

	/** The account settings decrypted with the key; the defaults when the file cannot be read with it. */
	public static Properties loadConProperties(String key) {
		PropertyStore store = PropertyStore.getConnectionPropertyStore(keyOrStoreKey(key));
		try {
			return store.getProperties();
		} catch (IOException | PropertyStoreLoadException e) {
			log.debug("Could not read the account settings", e);
			return store.getDefaultProperties();
		}
	}

	/** Writes the account settings encrypted with the key (the store key when null). */
	public static void saveConProperties(Properties properties, String key) {
		try {
			PropertyStore.getConnectionPropertyStore(keyOrStoreKey(key)).setProperties(properties);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not save the account settings", e);
		}
	}

	private static String keyOrStoreKey(String key) {
		return key != null ? key : STORE_KEY;
	}
}
