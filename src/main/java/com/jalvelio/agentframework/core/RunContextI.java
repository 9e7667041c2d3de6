package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.todeprecate.PluginEvent;
import com.jalvelio.agentframework.plugin.todeprecate.RunContextListener;
import com.jalvelio.agentframework.selection.ContextEvent;

import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/** The context the process runs in (the service or a foreground program) and the plug-ins loaded in it. */
public interface RunContextI {

	enum Type {
		SERVICE, FOREGROUND
	}

	boolean isService();

	boolean isForeground();

	boolean isServerEdition();

	ReleaseTarget getReleaseTarget();

	List<Plugin> getPluginList();

	void setPluginList(List<Plugin> plugins);

	/** The plug-in whose hex UID is the given id, or null. */
	Plugin getPluginById(String id);

	PluginQuery getPluginQuery();

	void addContextListener(RunContextListener<?> listener);

	void removeContextListener(RunContextListener<?> listener);

	void fireContextEvent(ContextEvent event);

	void firePluginAddFilesEvent(ContextEvent event, Object pluginNode) throws IndexException;

	void firePluginUpdateRestorePopupEvent(DefaultMutableTreeNode node, JPopupMenu popup);

	void firePluginEvent(PluginEvent event);
}
