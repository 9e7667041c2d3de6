/*
 * Checks UserSetting on a plain map: key lookup, defaults, and a blank value counting as none. It
 * also checks that values set through UserSettingsServiceImpl survive a save and a fresh load over
 * the same two property files.
 */
package com.jalvelio.agentframework.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentservice.settings.UserSettingsServiceImpl;
import com.jalvelio.util.setting.PlainPropertyStore;
import com.jalvelio.util.setting.PropertyStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserSettingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void defaultUntilAValueIsStored() {
		Map<String, Object> settings = new HashMap<String, Object>();
		// valueOfKey maps the property key string to the same enum constant.
		assertSame(UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT, UserSetting.valueOfKey("service.rpc-server.localhost.port"));
		assertFalse(UserSetting.SERVICE_PORT.isDefined(settings));
		// With no value in the map, getInt returns the default 10100.
		assertEquals(10100, UserSetting.SERVICE_PORT.getInt(settings));
		// a blank value counts as none
		settings.put("service.port", " ");
		assertEquals(10100, UserSetting.SERVICE_PORT.getInt(settings));
		// The value is stored as the string "10200" and getInt parses it to 10200.
		UserSetting.SERVICE_PORT.setValue(settings, "10200");
		assertTrue(UserSetting.SERVICE_PORT.isDefined(settings));
		assertEquals(10200, UserSetting.SERVICE_PORT.getInt(settings));
	}

	/**
	 * Each call builds a new service over the user file and the profiled file in dir, so a second
	 * call reads what the first one saved.
	 */
	private static UserSettings load(File dir) throws Exception {
		PropertyStore user = new PlainPropertyStore(new File(dir, "a5backup.properties").toPath(), new Properties(), "User settings");
		PropertyStore profiled = new PlainPropertyStore(new File(dir, "profiled.properties").toPath(), new Properties(), "Profiled settings");
		return new UserSettingsServiceImpl(user, profiled);
	}

	@Test
	public void storedValueSurvivesTheUserFile() throws Exception {
		File dir = folder.getRoot();
		UserSettings settings = load(dir);
		UserSetting.SERVICE_PORT.setValue(settings, 10200);
		UserSetting.JALVELIO_LOG_DEBUG.setValue(settings, true);
		// save runs before reloading, so the reloaded values come from the files and not from
		// memory.
		settings.save();

		UserSettings reloaded = load(dir);
		assertEquals(10200, UserSetting.SERVICE_PORT.getInt(reloaded));
		assertTrue(UserSetting.JALVELIO_LOG_DEBUG.getBoolean(reloaded));
		// untouched settings keep their defaults
		assertEquals(9092, UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getInt(reloaded));
	}
}
