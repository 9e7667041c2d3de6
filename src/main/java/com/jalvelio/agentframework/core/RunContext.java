/*
 * Keeps one run context per Type for the process, and a provider picks which one is active.
 * getInstance creates each context lazily. setPluginList swaps the whole plug-in list, which is
 * then read without locks through the volatile field. Listeners registered on the context receive
 * context, add-files and restore-popup events. Plug-in events skip the listeners and instead
 * trigger a user interface refresh through Manager.
 */
package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.todeprecate.PluginEvent;
import com.jalvelio.agentframework.plugin.todeprecate.RunContextListener;
import com.jalvelio.agentframework.selection.ContextEvent;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

/** The run context of each type, one per process, with its plug-in list and context listeners. */
public final class RunContext implements RunContextI {

	private static final Logger log = Logger.getLogger(RunContext.class);

	/**
	 * Guarded by the class lock of getInstance; the EnumMap holds at most one context per Type.
	 */
	private static final Map<Type, RunContext> INSTANCES = new EnumMap<Type, RunContext>(Type.class);

	private final Type type;

	/**
	 * Replaced whole and never changed in place, so getPluginList, getPluginById and
	 * getPluginQuery each see one consistent list. A query made before setPluginList keeps the old
	 * list.
	 */
	private volatile List<Plugin> plugins = Collections.emptyList();

	/**
	 * Copy-on-write, so a fire loop walks a snapshot and listeners may add or remove themselves
	 * while an event is delivered.
	 */
	private final List<RunContextListener<?>> listeners = new CopyOnWriteArrayList<RunContextListener<?>>();

	private RunContext(Type type) {
		this.type = type;
	}

	public static synchronized RunContextI getInstance(Type type) {
		RunContext result = INSTANCES.get(type);
		if (result == null) {
			result = new RunContext(type);
			INSTANCES.put(type, result);
		}
		return result;
	}

	@Override
	public boolean isService() {
		return type == Type.SERVICE;
	}

	@Override
	public boolean isForeground() {
		return type == Type.FOREGROUND;
	}

	@Override
	public boolean isServerEdition() {
		return getReleaseTarget() == ReleaseTarget.SE;
	}

	@Override
	public ReleaseTarget getReleaseTarget() {
		return AppGlobals.RELEASE_TARGET;
	}

	@Override
	public List<Plugin> getPluginList() {
		return plugins;
	}

	@Override
	public void setPluginList(List<Plugin> plugins) {
		// A null list becomes the empty list; otherwise the caller's list is copied, so later
		// changes to it are not seen here.
		this.plugins = plugins != null ? Collections.unmodifiableList(new CopyOnWriteArrayList<Plugin>(plugins))
				: Collections.<Plugin>emptyList();
	}

	@Override
	public Plugin getPluginById(String id) {
		// UIDs match regardless of case, and the first match wins.
		for (Plugin plugin : plugins)
			if (plugin.getHexUID().equalsIgnoreCase(id))
				return plugin;
		return null;
	}

	@Override
	public PluginQuery getPluginQuery() {
		return new PluginQuery(plugins);
	}

	@Override
	public void addContextListener(RunContextListener<?> listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void removeContextListener(RunContextListener<?> listener) {
		listeners.remove(listener);
	}

	@Override
	public void fireContextEvent(ContextEvent event) {
		// A RuntimeException from one listener is logged with the event id, and the remaining
		// listeners still get the event.
		for (RunContextListener<?> listener : listeners) {
			try {
				listener.contextEvent(event);
			} catch (RuntimeException x) {
				log.error("Context listener failed on event " + event.getId(), x);
			}
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void firePluginAddFilesEvent(ContextEvent event, Object pluginNode) throws IndexException {
		// The raw type lets wildcard-typed listeners take an Object node. An exception from any
		// listener stops the loop and reaches the caller.
		for (RunContextListener listener : listeners)
			listener.pluginAddFiles(event, pluginNode);
	}

	@Override
	public void firePluginUpdateRestorePopupEvent(DefaultMutableTreeNode node, JPopupMenu popup) {
		for (RunContextListener<?> listener : listeners)
			listener.pluginUpdateRestorePopup(node, popup);
	}

	/** A plug-in changed its part of the tree: the user interface refreshes. */
	@Override
	public void firePluginEvent(PluginEvent event) {
		log.debug("Plug-in event " + event);
		Manager.getInstance().fireGuiRefresh();
	}
}
