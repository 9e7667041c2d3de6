/*
 * Supplies the application descriptor XML by pairing a settable application title with the plugin
 * list fetched from the injected provider, and leaves the building of the XML to BackupUtils.
 */
package com.jalvelio.agentservice.util;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.spcomms.ApplicationDescriptorProvider;
import com.jalvelio.agentservice.plugin.PluginsProvider;
import com.jalvelio.util.exceptions.ArgumentNullException;

public class ApplicationDescriptorManager implements
		ApplicationDescriptorProvider {
	
	private String applicationTitle;
	
	private final PluginsProvider pluginsProvider;
	
	public ApplicationDescriptorManager(String applicationTitle, PluginsProvider pluginsProvider) {
		this.applicationTitle = applicationTitle;
		this.pluginsProvider = pluginsProvider;
	}

	@SuppressWarnings("unused")
	public String getApplicationTitle() {
		return applicationTitle;
	}

	@SuppressWarnings("unused")
	public void setApplicationTitle(String title) {
		// A null title is rejected here because the descriptor builder throws on a null title.
		if (title == null)
			throw new ArgumentNullException("title");
		this.applicationTitle = title;
	}

	@Override
	public String getApplicationDescriptor() {
		// Plugins are fetched on every call, so the descriptor reflects the plugins reported at
		// that moment.
		Iterable<Plugin> plugins = this.pluginsProvider.getPlugins();
		return BackupUtils.getApplicationDescriptor(plugins, applicationTitle);
	}

}
