/*
 * Defines two public string constants whose values serve as setting key names.
 */
package com.jalvelio.backup5.plugin.ntbackup.shared;

public class Settings {


	public static final String	TARGET_DIR_STR			= "systemstate.plugin.target.dir";

	public static final String ENABLE_BACKUPS_BOOL = "systemstate.plugin.enable.backups";

}
