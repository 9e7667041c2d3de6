/*
 * Names itself after a configurable plugin and, when fired, asks that plugin for its setup dialog
 * under the stored owner and shows it.
 */
package com.jalvelio.agentconsole.wizard.backup.page;

import com.jalvelio.agentframework.wizard.SetupConfigurable;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * The action to configure a plugin.
 */
class ConfigurePluginAction extends AbstractAction {
	private final Dialog parent;
	private final SetupConfigurable plugin;
	ConfigurePluginAction(Dialog parent, SetupConfigurable plugin) {
		// The plugin's name becomes the link text.
		super(plugin.getPluginName());
		this.parent = parent;
		this.plugin = plugin;
	}
	@Override
	public void actionPerformed(ActionEvent evt) {
		JDialog dlg = plugin.getSetupDialog(parent);
		dlg.setVisible(true);
	}
}
