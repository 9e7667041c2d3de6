package com.jalvelio.agentframework.wizard;

import java.awt.Dialog;

import javax.swing.JDialog;

/**
 * A plug-in that the backup wizard lets the user configure.
 */
public interface SetupConfigurable {
	String getPluginName();

	JDialog getSetupDialog(Dialog parent);

	boolean isModified();

	void reset();
}
