/*
 * Connects the script settings dialog to the agent setup wizard. It reports the plugin's name with
 * its version and builds a new settings dialog on request, remembering it so that isModified can
 * say whether the user confirmed it with OK. reset forgets the remembered dialog.
 */
package com.jalvelio.backup5.plugin.script;

import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.agentframework.wizard.SetupConfigurable;

import java.awt.Dialog;

import javax.swing.JDialog;

/**
 * Agent setup wizard support for the Scripting plugin.
 */
public class SetupWizardSupport implements SetupConfigurable
{
    private final PluginMetaInfo metaInfo;
    private ScriptSettingsDialog scriptSettingsDialog;
    
    public SetupWizardSupport(PluginMetaInfo metaInfo)
    {
        this.metaInfo = metaInfo;
    }
    
    public String getPluginName()
    {
        // For example, short name "X" with major version 1 and minor version 2 gives "X v1.2".
        return metaInfo.getShortName() + " v" + metaInfo.getMajorVersion()
                + "." + metaInfo.getMinorVersion();
    }

    public JDialog getSetupDialog(Dialog owner)
    {
        // Each call replaces the remembered dialog, so isModified reflects only the most recent
        // one.
        scriptSettingsDialog = new ScriptSettingsDialog(owner);
        return scriptSettingsDialog;
    }

    public boolean isModified()
    {
        // Returns false before any dialog has been created or after reset.
        if (scriptSettingsDialog != null)
        {
            return scriptSettingsDialog.isModified();
        }
        return false;
    }

    public void reset()
    {
        scriptSettingsDialog = null;
    }
}
