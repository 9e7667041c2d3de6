package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;

import java.util.ArrayList;
import java.util.List;

/** A selection of loaded plug-ins, narrowed by UID or path, and the interfaces they implement. */
public class PluginQuery {

	private final List<Plugin> plugins;

	public PluginQuery(List<Plugin> plugins) {
		this.plugins = plugins;
	}

	public PluginQuery qByUid(String uid) {
		List<Plugin> result = new ArrayList<Plugin>();
		for (Plugin plugin : plugins)
			if (plugin.getHexUID().equalsIgnoreCase(uid))
				result.add(plugin);
		return new PluginQuery(result);
	}

	/** The plug-in that owns a plug-in path; for a file system path every plug-in. */
	public PluginQuery qByPath(String path) {
		return PluginUtil.isPluginPath(path) ? qByUid(PluginUtil.extractPluginID(path)) : this;
	}

	public Iterable<Plugin> it() {
		return plugins;
	}

	/** The selected plug-ins' implementations of the given interface. */
	public <T> Iterable<T> it(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Plugin plugin : plugins) {
			T impl = PluginUtil.queryPluginInterface(plugin, type);
			if (impl != null)
				result.add(impl);
		}
		return result;
	}

	/** The first selected plug-in's implementation of the given interface, or null. */
	public <T> T first(Class<T> type) {
		for (T impl : it(type))
			return impl;
		return null;
	}
}
