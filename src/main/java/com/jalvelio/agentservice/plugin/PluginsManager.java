/*
 * Implements PluginsProvider by reading and replacing the plugin list held in the
 * BackupCoreFactory context, with no state of its own.
 */
package com.jalvelio.agentservice.plugin;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.util.List;

public class PluginsManager implements PluginsProvider {

  @Override
  public List<Plugin> getPlugins() {
    return BackupCoreFactory.getContext().getPluginList();
  }

  
  public void setPluginList(List<Plugin> pluginList) {
    BackupCoreFactory.getContext().setPluginList(pluginList);
  }
}
