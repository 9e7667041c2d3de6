package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.PluginIndexingHandle;
import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.restore.RestoreOptionsPage;
import com.jalvelio.agentframework.selection.ContextEvent;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;

import java.util.jar.Manifest;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The base of a jar plug-in with its own selection tree and restore tree. {@link #init()} registers it with the run
 * context, so that it indexes its entries ({@link #indexResources}) when a backup indexes its plug-in root node.
 */
public abstract class AbstractTreePlugin<T> extends AbstractPlugin
		implements TreePlugin<TreeNode>, RestoreTreePlugin {

	private NodeSvrDispatcher nodeSvrDispatcher;

	private final RunContextListener<T> contextListener = new RunContextListener<T>() {
		@Override
		public void contextEvent(ContextEvent event) {
			// the tree is built through applyXmlSelection, not from context events
		}

		@Override
		public void pluginAddFiles(ContextEvent event, T pluginNode) throws IndexException {
			SelectionNode node = event.getSourceNode();
			if (node instanceof PluginRootNode && ((PluginRootNode) node).getPlugin() == AbstractTreePlugin.this)
				indexResources(new PluginIndexer(AbstractTreePlugin.this, (PluginIndexingHandle) event.getSource()));
		}

		@Override
		public void pluginUpdateRestorePopup(DefaultMutableTreeNode node, JPopupMenu popup) {
			AbstractTreePlugin.this.pluginUpdateRestorePopup(node, popup);
		}
	};

	public AbstractTreePlugin(Manifest manifest, String uid) {
		super(manifest, uid);
	}

	/** Registers the plug-in with the process's run context and initialises it for that context. */
	@Override
	public void init() throws PluginException {
		RunContextI context = Manager.getInstance().getContext();
		context.addContextListener(contextListener);
		init(context);
	}

	public abstract void init(RunContextI context) throws PluginException;

	/** Adds the plug-in's items to a restore tree node's pop-up menu. */
	public abstract void pluginUpdateRestorePopup(DefaultMutableTreeNode node, JPopupMenu popup);

	/** Adds the plug-in's folders and files to the index of the backup running; a plug-in without own entries adds none. */
	protected void indexResources(PluginIndexer idx) throws IndexException {
	}

	public void setNodeSvrDispatcher(NodeSvrDispatcher nodeSvrDispatcher) {
		this.nodeSvrDispatcher = nodeSvrDispatcher;
	}

	@Override
	public String performRequest(SelectionNode node, String request) throws Exception {
		if (nodeSvrDispatcher == null)
			throw new UnsupportedOperationException(getName() + " takes no requests");
		return nodeSvrDispatcher.dispatch(node, request);
	}

	/** A plug-in that caches no nodes has none to drop. */
	@Override
	public void dropNodeCache(SelectionNode node) {
	}

	/** Sizes of plug-in entries count when indexes are compared. */
	@Override
	public boolean ignoreSizeDuringIdxDiff(String path, String originalPath) {
		return false;
	}

	/** Plug-in entries may be restored below another folder. */
	@Override
	public boolean allowAdaptExtractPath() {
		return true;
	}

	/** @return the plug-in's page of the restore options dialog; null for none */
	public RestoreOptionsPage getRestoreOptionsPage() {
		return null;
	}
}
