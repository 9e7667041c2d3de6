/*
 * Lets the setup wizard open the plugin's settings dialog and ask afterwards whether the user
 * changed anything; the last dialog handed out is kept until reset drops it.
 */
package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.agentframework.wizard.SetupConfigurable;

import java.awt.Dialog;

import javax.swing.JDialog;

public class SetupWizardSupport implements SetupConfigurable {
	private final PluginMetaInfo metaInfo;
	private SettingsDialog settingsDialog;

	public SetupWizardSupport(PluginMetaInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	public String getPluginName(){
		// E.g. major version 2 and minor version 1 give the suffix " v2.1".
		return metaInfo.getShortName()+" v"+metaInfo.getMajorVersion()+'.'+metaInfo.getMinorVersion();
	}

	@Override
	public JDialog getSetupDialog(Dialog owner) {
		settingsDialog= new SettingsDialog(owner, WsbPlugin.getLatestSettings());
		return settingsDialog;
	}

	@Override
	public boolean isModified() {
		// Before any dialog has been requested, or after reset, nothing counts as modified.
		if (settingsDialog!=null)
			return settingsDialog.isModified();
		return false;
	}

	@Override
	public void reset() {
		settingsDialog= null;
	}
}
