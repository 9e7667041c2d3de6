package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.util.file.FileSet;

import java.io.File;
import java.io.IOException;

/**
 * The backup tree service of the active backup set, as the console and the command line see it over XML-RPC
 * (handler "BackupTree"): browsing the tree, changing selections, rules, named filters and network folders.
 */
public interface SelectionTreeI extends BackupSetManagerI {

	String getNewSession();

	/**
	 * @return the child nodes of the branch (the root nodes for null), listed within the session
	 */
	BackupTreeNodeSet getBranchesChunk(String session, BackupTreeNode branch, int minChunkSize, int maxChunkSize) throws Exception;

	BackupTreeNodeSet getRootNodes(File userDocumentsFolder);

	BackupTreeNode getFileNode(File file) throws Exception;

	FileSet getFilesChunk(String session, File folder, boolean includeFolders, boolean includeHidden, int minChunkSize,
			int maxChunkSize) throws Exception;

	FileSet getFoldersChunk(String session, File folder, boolean includeHidden, int minChunkSize, int maxChunkSize,
			BackupSetId backupSet) throws Exception;

	String getPluginDataChunk(String session, BackupTreeNode plugin, String hint) throws Exception;

	String getPluginMetaData(BackupTreeNode node, MetaDataType preferredType);

	String sendPluginRequest(BackupTreeNode plugin, String request) throws Exception;

	// selection

	SelectionFlagSet getSelection(BackupTreeNode node) throws Exception;

	SelectionFlagSet getFileSelection(File file) throws Exception;

	/**
	 * @return the given nodes with their current selection
	 */
	BackupTreeNodeSet getSelectionBatch(BackupTreeNodeSet nodes) throws Exception;

	SelectionFlagSet setSelection(BackupTreeNode node, SelectionFlagSet selection) throws Exception;

	SelectionFlagSet setFileSelection(File file, SelectionFlagSet selection) throws Exception;

	FileSet setMultiFileSelection(FileSet files, SelectionFlagSet selection) throws Exception;

	SelectionFlagSet deselect(BackupTreeNode node) throws Exception;

	boolean hasSelectionChanged();

	void saveSelection() throws IOException;

	// rules and named filters

	SelectionRuleSet getRules(BackupTreeNode node) throws Exception;

	void addRule(BackupTreeNode node, SelectionRule rule) throws Exception;

	void removeRule(BackupTreeNode node, SelectionRule rule) throws Exception;

	SelectionRuleSet getNamedFileFilters();

	SelectionRuleSet getNamedExclusionFileFilters();

	SelectionRule createNamedFileFilter(String name, String definition) throws Exception;

	SelectionRule modifyNamedFileFilter(String name, String definition) throws Exception;

	void renameNamedFileFilter(String oldName, String newName) throws Exception;

	void removeNamedFileFilter(String name) throws Exception;

	void resetGlobalFilters();

	// network folders

	BackupTreeNode addNetworkFolder(String uncPath) throws Exception;

	void removeNetworkFolder(String uncPath) throws Exception;
}
