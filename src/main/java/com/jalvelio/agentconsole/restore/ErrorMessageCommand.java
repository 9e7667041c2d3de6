/*
 * Reports a plugin that could not be found in a modal error dialog, naming it by its catalogue
 * name when the id is known.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.plugin.PluginCatalogue;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.invoke.constructs.Command;

import java.awt.Component;

import javax.swing.JOptionPane;

class ErrorMessageCommand implements Command {
    private final Component parent;
    private final String pluginId;

    /**
     *
     * @param parent the GUI parent
     * @param pluginId id of the plugin that was not found
     */
    public ErrorMessageCommand(final Component parent, final String pluginId) {
        this.parent = parent;
        this.pluginId = pluginId;
    }

    @Override
    public void execute() {
        String msg = "";
        try {
            final PluginCatalogue p = PluginCatalogue.findById(pluginId);
            msg = Shortcuts.$S("RESTORE_Known_plugin_not_found", p.getName());
        } catch (IllegalArgumentException e) {
            msg = Shortcuts.$S("RESTORE_Unknown_plugin_not_found", pluginId);
        }
        // The dialog title is the fixed text Error and is not localized.
        JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

}
