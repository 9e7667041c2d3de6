/*
 * Carries a changed tree node as the event source, with the plug-in that raised the change and a
 * kind id.
 */
package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.plugin.Plugin;

import java.util.EventObject;

/** A plug-in changed a node of its tree: 1 the node changed, 2 the node's children changed. */
public class PluginEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public static final int NODE_CHANGED = 1;

	public static final int STRUCTURE_CHANGED = 2;

	/**
	 * Transient, so a serialized event arrives without its plug-in; toString then prints "?" in
	 * its place.
	 */
	private final transient Plugin plugin;

	private final int id;

	public PluginEvent(Object node, Plugin plugin, int id) {
		super(node);
		this.plugin = plugin;
		this.id = id;
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return "PluginEvent " + id + " of " + (plugin != null ? plugin.getName() : "?") + " on " + getSource();
	}
}
