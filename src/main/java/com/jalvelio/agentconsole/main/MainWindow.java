/*
 * Interface through which the console drives its main window: the backup and restore panels, the
 * plugin menu and plugin actions, help and banner panes, registration, database password and
 * security level, and the switch between backup, restore and log modes. TabChangeListener calls
 * one of changeForBackup, changeForRestore or changeForLog on every tab change and then
 * saveSelection. RpcStatusListener, StatusBar and ToolBar work on the window's widgets without
 * calling this interface.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.todeprecate.PluginActionSet;
import com.jalvelio.util.gui.HelpPanel;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

public interface MainWindow
{
	public static final String KEY = "PLACEHOLDER_KEY";

	public JMenu getPluginsMenu();
	public JPanel getBackupPanel();
	public JPanel getRestorePanel();
	public boolean isRegistered();
	public void setRegistered(boolean b);
	public void setBannerClosed(boolean b);
	public void addBanner(String key);
	public void removeBanner();
	public boolean isBackupNow();
	public void doExit();
	public String getDatabasePassword();
	public void setDatabasePassword(String key);
	public int getSecurityLevel();
	public void setSecurityLevel(int level);
	public void updatePluginMenuItemsEnabledState();
	public boolean isHelpActive();
	public void setHelpActive(boolean b);
	public void addHelpPane(String helpKey);
	public void removeHelpPane();
	public JDialog createRPCSettingsDialog();
	public boolean isRestoreTabSelected();
	public void loadRestoreData();
	public HelpPanel getHelpPanel();
	public void changeForBackup();
	public void initGuiPlugins(Plugin[] plugins);
	public void refreshBackupPanelAndSets();
	public void saveSelection();
	public boolean askBackupResume();
	public void updateAfterBackup();
	public void changeForLog();
	public void changeForRestore();
	public void addPluginActions(PluginActionSet actions);
	public void showPage(String name);
}
