/*
 * Declares the plugin's stored options: readers for every option, writers for the enabled flag,
 * the target volume and the disk-usage choice, and a save call.
 */
package com.jalvelio.backup5.plugin.wbadmin;

interface Settings{
    void saveSettings();
    boolean isEnabled();
    String getTargetVolume();
    void setEnabled(boolean b);
    void setTargetVolume(String name);
    boolean isSplitVhdFiles();
    long minVhdFileSizeToSplit();
    int waitRenameMinutes();
    String splitterParams();
	boolean isOptimizeDiskUsage();
	void setOptimizeDiskUsage(boolean optimizeDiskUsage);
}
