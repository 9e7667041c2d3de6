/*
 * Declares one source of the loaded plugins, exposed as an Iterable.
 */
package com.jalvelio.agentservice.plugin;

import com.jalvelio.agentframework.plugin.Plugin;

public interface PluginsProvider {

  public Iterable<Plugin> getPlugins();
}
