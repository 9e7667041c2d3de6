/*
 * Registers the wbadmin backup plugin with the agent framework and behaves differently by process
 * context. In the service it creates a BackupHandler that pulls fresh settings on demand and adds
 * it to the backup event dispatcher. It also offers a selection advisor tied to the enabled flag,
 * and stop removes the handler again. In other processes it offers setup-wizard support, and
 * initGUI adds a menu item that opens the settings dialog. All option access goes through
 * getLatestSettings, a view over the user settings store.
 */
package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.todeprecate.GuiPlugin;
import com.jalvelio.agentframework.selection.SelectionAdvisor;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentframework.wizard.SetupConfigurable;
import com.jalvelio.util.invoke.constructs.Function;
import com.jalvelio.util.text.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.jar.Manifest;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class WsbPlugin extends AbstractPlugin implements GuiPlugin {
	private static final String DATE_FOLDER_NAME = "RenamedFolder";
	private static final String PLUGIN_ID = "36";
	private BackupHandler backupHandler;
	private Manager apiManager = Manager.getInstance();
	public WsbPlugin(Manifest manifest) {
		super(manifest, PLUGIN_ID);
	}

	/**
	 * Each getter queries the user settings store when it is called and supplies a default for a
	 * missing key: enabled false, volume C:, splitting on, a 100 MB threshold, a 2-minute rename
	 * wait, splitter params -nc, and disk-usage optimisation on.
	 */
	public static Settings getLatestSettings(){
		final UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		return new Settings(){
			@Override
			public void saveSettings() {
				try {
					// Save errors are printed to stderr and not rethrown, so callers cannot tell
					// that persisting failed.
					Manager.getInstance().getCoreFactory().saveUserSettings();
				} catch (IOException e) {
					System.err.println("Error saving WSB settings");
					e.printStackTrace();
				}
			}

			@Override
			public boolean isEnabled(){
				return settings.getBoolean(SettingConstants.WBADMIN_ENABLED, false);
			}

			@Override
			public void setEnabled(boolean value){
				settings.setBoolean(SettingConstants.WBADMIN_ENABLED, value);
			}

			@Override
			public String getTargetVolume(){
				return settings.getString(SettingConstants.TARGET_VLOUME, "C:");
			}

			@Override
			public void setTargetVolume(String vol){
				// Only a two-character value is stored, e.g. C: is accepted while C:\ or an empty
				// string throws IllegalArgumentException; the characters themselves are not
				// checked.
				if (vol != null && StringUtils.hasText(vol) && vol.length() == 2){
					settings.setString(SettingConstants.TARGET_VLOUME, vol);
				} else
					throw new IllegalArgumentException(("Invalid volume format: "+vol));
			}

			public boolean isSplitVhdFiles(){
				return settings.getBoolean(SettingConstants.SPLIT_VHD, true);
			}

			public long minVhdFileSizeToSplit(){
				//100MB default
				return settings.getLong(SettingConstants.VHD_MIN_FILE_SIZE, 100L *1024*1024);
			}

			public int waitRenameMinutes(){
				return settings.getInt(SettingConstants.RENAME_WAIT_TIME, 2);
			}

			public String splitterParams(){
				return settings.getString(SettingConstants.SPLITTER_PARAMS, "-nc");
			}

			public boolean isOptimizeDiskUsage() {
				return settings.getBoolean(SettingConstants.OPTIMISE_DISK_USAGE, true);
			}

			public void setOptimizeDiskUsage(boolean optimizeDiskUsage) {
				settings.setBoolean(SettingConstants.OPTIMISE_DISK_USAGE, optimizeDiskUsage);
			}
		};
	}

	public void init() throws PluginException {
		// The service process wires up backup handling; any other process only registers the
		// setup-wizard hook.
		if (apiManager.getContext().isService()) {
			// A factory instead of a single Settings object lets the handler fetch the settings
			// whenever it needs them.
			Function<Settings> settingsFactory = new Function<Settings>() {
				@Override
				public Settings invoke() {
					return getLatestSettings();
				}
			};
			backupHandler = new BackupHandler(getMetaInfo(), settingsFactory, DATE_FOLDER_NAME);
			apiManager.getCoreFactory().getBackupEventDispatcher().add(backupHandler);
			// The advisor asks for extra invisible inclusions exactly while the stored enabled
			// flag is true, read on each call.
			addInterfaceSupport(SelectionAdvisor.class, new WsbSelectionAdvisor(new Function<Boolean>() {
				@Override
				public Boolean invoke() {return getLatestSettings().isEnabled();
				}
			}));
		} else {
			addInterfaceSupport(SetupConfigurable.class, new SetupWizardSupport(getMetaInfo()));
		}
	}

	@Override
	public void stop() {
		if (apiManager.getContext().isService()) {
			// The null check makes a second stop, or a stop without a prior init, do nothing.
			if (backupHandler != null) {
				apiManager.getCoreFactory().getBackupEventDispatcher().remove(backupHandler);
				backupHandler= null;
			}
		}
	}

	@Override
	public List<Action> getToolBarActions() {
		return null;
	}

	@Override
	public void initGUI(final JFrame parent, JToolBar toolBar, JTabbedPane tabs) throws PluginException {
		new MenuHelper().addMenuItem(parent, new AbstractAction(getMetaInfo().getShortName()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					SettingsDialog dlg = new SettingsDialog(parent, getLatestSettings());
					dlg.setVisible(true);
					// Saves again after OK even though the dialog has already saved on OK; any
					// exception from here or from the dialog is shown in an error box.
					if (!dlg.isCancelled()){
						Manager.getInstance().getCoreFactory().saveUserSettings();
					}
				} catch (Exception err){
					Shortcuts.$errBox("Error: "+err.getMessage(), parent);
				}
			}
		});
	}
}
