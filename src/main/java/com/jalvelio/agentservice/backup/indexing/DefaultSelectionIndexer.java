/*
 * indexFromRoot keeps the store it is given in idx, then walks the backup set's tree from its
 * root. File system nodes go to a DirScanIndexer, whose statistics are merged into stats. Plug-in
 * root nodes fire an event whose listeners call back into addPluginDir and addPluginFile, which
 * write into the same store. Every other node has its children scanned and walked in turn. A
 * failing node is logged and skipped. An interrupt stops the walk quietly, and any other failure
 * is wrapped. The add methods therefore rely on idx having been set by an indexFromRoot call.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;
import com.jalvelio.agentframework.index.indexing.PluginIndexingHandle;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.ContextEvent;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.PluginProxy;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceExtraDataProvider;
import com.jalvelio.util.invoke.Invoke;

import java.util.Collection;

/**
 * Indexes a backup set's selection by scanning its folders (no change journal): each file system node with a
 * {@link DirScanIndexer}; a plug-in adds its own resources through this {@link PluginIndexingHandle}. The profiled
 * selections apply to the default backup set only.
 */
public class DefaultSelectionIndexer extends AbstractSelectionIndexer implements PluginIndexingHandle {

	private final BackupSetI backupSet;
	private final ResourceExtraDataProvider resourceExtraDataProvider;
	/**
	 * Fixed at construction from the set's id, so the three profile checks below answer false for
	 * every set other than the default one, whatever the base class says.
	 */
	private final boolean allowProfiled;
	/**
	 * Replaced on each indexFromRoot call; the plug-in callbacks write to whichever store the
	 * current walk set.
	 */
	private Sqlite2SelectionIndexingStore idx;

	public DefaultSelectionIndexer(BackupSetI backupSet, ResourceExtraDataProvider resourceExtraDataProvider) {
		this.backupSet = backupSet;
		this.resourceExtraDataProvider = resourceExtraDataProvider;
		this.allowProfiled = backupSet.getId().isDefaultBackupSet();
	}

	@Override
	public BackupSetI getBackupSet() {
		return backupSet;
	}

	@Override
	public boolean definedProfileInclusions() {
		return allowProfiled && super.definedProfileInclusions();
	}

	@Override
	public boolean definedProfileDateExclusion() {
		return allowProfiled && super.definedProfileDateExclusion();
	}

	@Override
	public boolean definedProfileFileNameExcludePatterns() {
		return allowProfiled && super.definedProfileFileNameExcludePatterns();
	}

	@Override
	public int addPluginDir(Plugin plugin, String path, long lastModified, byte[] metaData, byte[] extraData)
			throws IndexException {
		// The path is tagged with the plug-in before it is stored, so the diff side can later
		// split the entry back into plug-in id and path. The returned id is what the plug-in
		// passes as dirId to addPluginFile.
		int id = idx.addSelectionLocation(PluginUtil.makePluginPath(path, plugin), lastModified, metaData, extraData);
		stats.addFolder();
		return id;
	}

	@Override
	public void addPluginFile(int dirId, String name, long lastModified, long sizeBytes, byte[] metaData,
			byte[] extraData) throws IndexException {
		// Every plug-in file is recorded as a specific user inclusion, whatever the profile
		// settings are.
		idx.addSelectionResource(dirId, name, lastModified, sizeBytes, InclusionAuthority.USER,
				InclusionMethod.SPECIFIC_INCLUDE, metaData, extraData);
		stats.addFile(sizeBytes);
	}

	@Override
	protected void indexFromRoot(Sqlite2SelectionIndexingStore model) throws IndexException {
		this.idx = model;
		try {
			collect(backupSet.getRootNode());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IndexException e) {
			throw e;
		} catch (Exception e) {
			throw new IndexException("Could not index backup set " + backupSet.getName(), e);
		}
	}

	private void collect(SelectionNode node) throws Exception {
		if (node instanceof FileSystemNode) {
			try {
				stats.add(new DirScanIndexer(this, logger, resourceExtraDataProvider).indexFromNode(idx, node, callback));
			} catch (IndexException e) {
				logger.logError($L("A_I_Error_Indexing_Node", node.getName(), e.getMessage()));
			}
		} else if (node instanceof PluginRootNode) {
			Plugin plugin = ((PluginProxy) node).getPlugin();
			delayAndCheckForInterrupt();
			try {
				// the listeners take the plug-in's node of the old tree model (gui.PluginNode), if it has one
				Object original = ((PluginRootNode) node).getOriginalPluginNode();
				Manager.getInstance().getContext().firePluginAddFilesEvent(new ContextEvent(this, 2, backupSet, node),
						original instanceof com.jalvelio.agentframework.gui.PluginNode ? original : null);
			} catch (IndexException e) {
				logger.logError($L("A_I_Error_Indexing_Plugin", plugin.getName(), e.getMessage()));
			}
		} else {
			// Children are loaded first, with no per-child callback, so that getChildrenList has
			// something to return. A null list simply ends this branch.
			node.scanChildren(NodeChildFilter.ALL, Invoke.<SelectionNode>getNOP());
			Collection<SelectionNode> children = node.getChildrenList();
			if (children != null) {
				for (SelectionNode child : children)
					collect(child);
			}
		}
	}
}
