package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;

import java.io.File;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A backup set: its selection tree (loaded from and saved to its file), schedule and backup state.
 */
public interface BackupSetI {

	BackupSetId getId();

	UUID getGUID();

	String getName();

	void rename(String newName) throws Exception;

	boolean isDefaultSet();

	/**
	 * @return the file the selection is stored in
	 */
	File getFile();

	/**
	 * @return the root of the selection tree, loading it first if needed
	 */
	SelectionNode getRootNode() throws Exception;

	/**
	 * Drops the loaded selection tree; it is loaded again on next use.
	 */
	void refresh();

	void save() throws Exception;

	void save(Writer writer, boolean includeSchedule, boolean includeStatistics, boolean includePlugins,
			boolean includeShares, boolean includeRuleDefinition, NodeFlag... allowedSources) throws Exception;

	/**
	 * @return true if the set neither includes nor excludes anything by the user
	 */
	boolean isEmpty();

	ComputerNode getComputerNode() throws Exception;

	SelectionNode getComputerNode(String computerNodeName) throws Exception;

	SelectionNode getComputerNode(File userDocumentsFolder) throws Exception;

	FileSystemNode findFileSystemSelectionNode(String path, boolean build, boolean add) throws Exception;

	/**
	 * @return the backup set's node for a plug-in node of the console's tree
	 */
	SelectionNode findPluginSelectionNode(BackupTreeNode node, boolean build, boolean add) throws Exception;

	PluginRootNode getPluginRootNode(TreePlugin<?> plugin, boolean build, boolean add) throws Exception;

	PluginBackupSetI getPluginBackupSet(TreePlugin<?> plugin) throws Exception;

	/**
	 * @return the nodes at and below the node excluded persistently
	 */
	List<SelectionNode> getDownstreamExclusions(SelectionNode node);

	void resetGlobalFilters(FilterManagerI filterManager) throws Exception;

	void refreshRefreshableFilters() throws Exception;

	/**
	 * @return the number of nodes the user rule was removed from
	 */
	int removeUserFilter(SelectionRule filter) throws Exception;

	Schedule getSchedule() throws Exception;

	void setSchedule(Schedule schedule);

	void setLastFailTime(Date time);

	boolean isQueuedOrBusyWithBackup();

	void setQueuedOrBusyWithBackup(boolean queuedOrBusyWithBackup);

	boolean isBackupInProgress();

	void setBackupInProgress(boolean backupInProgress);

	void printDebugInfo(String title);
}
