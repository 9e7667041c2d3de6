package com.jalvelio.backup5.plugin.wbadmin;

/**
 * Property keys for this plugin's UserSettings entries. The key strings are what gets stored, so
 * renaming one loses values that were already saved.
 */
public class SettingConstants {
	//-- General settings --
	public static String WBADMIN_ENABLED = "plugin.wbadmin.enabled";
	public static String TARGET_VLOUME = "plugin.wbadmin.volume";
	
	//-- VHD Splitter settings --
	//Whether VHD files are split.
	public static String SPLIT_VHD = "plugin.wbadmin.splitvhd";
	//Min size, in bytes at which VHD file splitting will kick in.
	public static String VHD_MIN_FILE_SIZE = "plugin.wbadmin.splitvhd.minfilesize";
	//Time to wait, in minutes, before renaming.
	public static String RENAME_WAIT_TIME = "plugin.wbadmin.renamewait.minutes";
	//Parameters to use for the VHD splitter execution.
	public static String SPLITTER_PARAMS = "plugin.wbadmin.splitter.params";
	
	//Optimise for disk usage instead of speed
	public static String OPTIMISE_DISK_USAGE = "plugin.wbadmin.optimizediskusage";
}
