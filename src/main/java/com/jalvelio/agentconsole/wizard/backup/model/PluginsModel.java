/*
 * Holds the plugins the wizard offers. create keeps the registered plugins that are not hidden, in
 * their original order, and resets to defaults each one that exposes SetupConfigurable.
 * isConfigurable and getConfigurablePlugin both query that interface; the latter throws
 * IllegalArgumentException when it is absent.
 */
package com.jalvelio.agentconsole.wizard.backup.model;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.wizard.SetupConfigurable;

import java.util.ArrayList;
import java.util.List;

public class PluginsModel {

    private final Plugin[] plugins;

    public PluginsModel(final Plugin[] plugins) {
        // The array is stored by reference, and getPlugins returns that same array, so a caller's
        // writes to it change this model.
        this.plugins = plugins;
    }

    public Plugin[] getPlugins() {
        return plugins;
    }

    public boolean isConfigurable(final Plugin plugin) {
        return null != plugin.queryInterface(SetupConfigurable.class);
    }

    public SetupConfigurable getConfigurablePlugin(final Plugin plugin) {
        SetupConfigurable configurable = plugin.queryInterface(SetupConfigurable.class);
        if (configurable == null)
            throw new IllegalArgumentException("Plugin not configurable.");

        return configurable;
    }

    public static PluginsModel create(final Plugin[] registeredPlugins) {
        List<Plugin> plugins = new ArrayList<Plugin>();
        for (Plugin plugin : registeredPlugins) {
            // A hidden plugin is neither reset nor listed.
            if (!plugin.isHidden()) {
                SetupConfigurable setupConfigurable =
                        plugin.queryInterface(SetupConfigurable.class);

                // reset to defaults
                if (setupConfigurable != null)
                    setupConfigurable.reset();

                plugins.add(plugin);
            }
        }

        return new PluginsModel(plugins.toArray(new Plugin[plugins.size()]));
    }
}
