/*
 * Provides a base SelectionTreeI in which most tree, file-listing, rule and selection queries
 * return empty sets, empty strings or null. Most mutators do nothing, and the named-filter and
 * backup-set editing methods throw IllegalStateException, so a subclass overrides only what it
 * supports. The only state it holds is the cached active backup-set id and a dirty flag for the
 * selection. Backup-set queries delegate to the singleton from BackupSetManagerFactory:
 * loadBackupSets and getBackupSet copy that manager's active id into the cache, and
 * setActiveBackupSet saves pending changes before it switches sets. selectionChanged sets the
 * dirty flag, while resetChangedFlag and saveSelection clear it.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeSet;
import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleSet;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.util.file.FileSet;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public abstract class AbstractSelectionTree implements SelectionTreeI {

	/**
	 * Stays null until loadBackupSets, setActiveBackupSet or getBackupSet assigns it; while it is
	 * null, getActiveBackupSetID reports the default id instead.
	 */
	private BackupSetId activeBackupSet;
	/**
	 * Set by selectionChanged and cleared by resetChangedFlag, saveSelection and backup-set
	 * switches; setActiveBackupSet reads it to decide whether to save first.
	 */
	private boolean hasChanged = false;

	public void resetGlobalFilters() {}

	@Override
	public BackupTreeNodeSet getBranchesChunk(String session, BackupTreeNode branchnode, int folderChunkSize, int fileChunkSize) throws Exception {
		// Returns an empty set instead of null, so callers can iterate the result without a null
		// check.
		return new BackupTreeNodeSet(new BackupTreeNode[0]);
	}

	@Override
	public SelectionRuleSet getNamedFileFilters() {
		return new SelectionRuleSet(new SelectionRule[0]);
	}

	@Override
	public SelectionRule createNamedFileFilter(String name, String rule) throws Exception {
		// Filter editing fails loudly here, and the runtime class name in the message shows which
		// subclass lacks support.
		throw new IllegalStateException("createNamedFilter() is not implemented for " + getClass().getName());
	}

	@Override
	public void renameNamedFileFilter(String oldName, String newName) throws Exception {
		throw new IllegalStateException("renameNamedFilter() is not implemented for " + getClass().getName());
	}

	@Override
	public SelectionRule modifyNamedFileFilter(String name, String newRule) throws Exception {
		throw new IllegalStateException("modifyNamedFilter() is not implemented for " + getClass().getName());
	}

	public void removeNamedFileFilter(String name) throws Exception {
		throw new IllegalStateException("removeNamedFileFilter() is not implemented for " + getClass().getName());
	}

	@Override
	public BackupTreeNode getFileNode(File file) throws Exception {
		return null;
	}

	public void terminateFileScan(String session, File folder) {
	}

	@Override
	public FileSet getFilesChunk(String session, File folder, boolean includeFolders, boolean includeHidden, int minChunkSize, int maxChunkSize) throws Exception {
		return new FileSet(new File[0]);
	}

	public FileSet getFoldersChunk(String session, File folder, boolean includeHidden, int minChunkSize, int maxChunkSize) throws Exception {
		return new FileSet(new File[0]);
	}

	public String getNewSession() {
		// Math.random() lies in [0,1), so the suffix runs from 0 to 10000; for example, 0.12345
		// becomes 1234.5, which rounds to 1235 and gives "Adapter#1235".
		return "Adapter#" + (int)Math.round(Math.random() * 10000);
	}

	@Override
	public String getPluginDataChunk(String session, BackupTreeNode plugin, String hint) throws Exception {
		return "";
	}

	@Override
	public String getPluginMetaData(BackupTreeNode node, MetaDataType type) {
		return "";
	}

	public String sendPluginRequest(BackupTreeNode plugin, String rawMessage) throws Exception {
		return null;
	}

	@Override
	public BackupTreeNodeSet getRootNodes(File userDocumentsFolder) {
		return new BackupTreeNodeSet(new BackupTreeNode[0]);
	}

	public BackupTreeNodeSet getComputerNodes(File userDocumentsFolder) {
		return new BackupTreeNodeSet(new BackupTreeNode[0]);
	}

	@Override
	public SelectionRuleSet getRules(BackupTreeNode node) throws Exception {
		return new SelectionRuleSet(new SelectionRule[0]);
	}

	@Override
	public void addRule(BackupTreeNode node, SelectionRule rule) throws Exception {
	}

	@Override
	public void removeRule(BackupTreeNode node, SelectionRule rule) throws Exception {
	}

	public SelectionFlagSet getFileSelection(File file) throws Exception {
		return null;
	}

	public SelectionFlagSet getSelection(BackupTreeNode node) throws Exception {
		return null;
	}

	public BackupTreeNodeSet getSelectionBatch(BackupTreeNodeSet nodes) throws Exception {
		return new BackupTreeNodeSet(new BackupTreeNode[0]);
	}

	public void dropNodeCache(BackupTreeNode node) {
	}

	@Override
	public SelectionFlagSet setSelection(BackupTreeNode node, SelectionFlagSet flags) throws Exception {
		return null;
	}

	@Override
	public SelectionFlagSet setFileSelection(File file, SelectionFlagSet flags) throws Exception {
		return null;
	}

	public FileSet setMultiFileSelection(FileSet files, SelectionFlagSet flags) throws Exception {
		return new FileSet(new File[0]);
	}

	@Override
	public SelectionFlagSet deselect(BackupTreeNode node) throws Exception {
		return null;
	}

	public SelectionFlagSet deselectFile(File file) throws Exception {
		return null;
	}

	@Override
	public BackupTreeNode addNetworkFolder(String uncPath) throws Exception {
		return null;
	}

	/**
	 * Subclasses call this after they change flags or rules, so that a later setActiveBackupSet
	 * saves before it switches.
	 */
	protected void selectionChanged() {
		hasChanged = true;
	}
	
	protected void resetChangedFlag() {
		hasChanged = false;
	}
	
	public boolean hasSelectionChanged() {
		return hasChanged;
	}

	@Override
	public void removeNetworkFolder(String name) throws Exception {		
	}

	@Override
	public void saveSelection() throws IOException {	
		// The base class persists nothing here and only marks the selection clean.
		hasChanged = false;
	}

	// backup set query and management

	public boolean hasMultipleBackupSets() {
		return BackupSetManagerFactory.getInstance().hasMultipleBackupSets();
	}

	public int loadBackupSets() throws IOException {
		int count = BackupSetManagerFactory.getInstance().loadBackupSets();
		// Reads the id after the load, so the cache matches whatever set the reloaded manager
		// considers active.
		activeBackupSet = BackupSetManagerFactory.getInstance().getActiveBackupSetID();
		return count;
	}

	@Override
	public BackupSetList listBackupSets() {
		return new BackupSetList(new BackupSetId[0]);
	}

	public BackupSetId createBackupSet(String name, UUID volumeGroupGUID, Schedule schedule) throws Exception {
		throw new IllegalStateException("createBackupSet() is not implemented for " + this.getClass().getName());
	}

	public void deleteBackupSet(BackupSetId bs) throws Exception {
		throw new IllegalStateException("deleteBackupSet() is not implemented for " + this.getClass().getName());
	}

	public void renameBackupSet(BackupSetId bs, String name) throws Exception {
		throw new IllegalStateException("renameBackupSet() is not implemented for " + this.getClass().getName());
	}

	public Schedule getSchedule(BackupSetId id) throws Exception {
		throw new IllegalStateException("getSchedule() is not implemented for " + this.getClass().getName());
	}

	public void setSchedule(BackupSetId id, Schedule sched) throws Exception {
		throw new IllegalStateException("setSchedule() is not implemented for " + this.getClass().getName());
	}

	@Override
	public BackupSetId getActiveBackupSetID() {
		// Callers never get null here: before any set is loaded or chosen, they get the default
		// id.
		return activeBackupSet != null ? activeBackupSet : BackupSetIdUtils.getDefaultInstance();
	}

	public void setActiveBackupSet(BackupSetId bsId) throws Exception {
		// A save happens only when a set was active and its selection changed. The order matters,
		// because saveSelection runs while activeBackupSet still names the old set.
		if (activeBackupSet != null && hasSelectionChanged()) {
			saveSelection();
		}
		// The flag is cleared even when no save ran, so the new set always starts clean.
		resetChangedFlag();
		activeBackupSet = bsId;
	}

	public boolean isEmpty(BackupSetId bsId) {
		return BackupSetManagerFactory.getInstance().isEmpty(bsId);
	}

	public BackupSetI getBackupSet() throws Exception {
		BackupSetId _new = BackupSetManagerFactory.getInstance().getActiveBackupSetID();
		// The flag is cleared only when the manager's active id differs from the cached one. When
		// both ids are present they are compared with equals; otherwise the reference comparison
		// resets the flag unless both are null. For example, if the cache is null and the manager
		// returns an id, the flag is reset.
		if (_new != null && this.activeBackupSet != null) {
			if (!_new.equals(this.activeBackupSet)) {
				resetChangedFlag();
			}
		} else if (_new != this.activeBackupSet) {
			resetChangedFlag();
		}
		// The cache always takes the manager's id, even a null one, before the set is fetched for
		// it.
		activeBackupSet = _new;
		return BackupSetManagerFactory.getInstance().getBackupSet(activeBackupSet);
	}

	public BackupSetI getActiveBackupSet() throws Exception {
		return getBackupSet();
	}

	@Override
	public BackupSetI getBackupSetI(BackupSetId id) throws Exception {
		// Unlike getBackupSet, this leaves the cached id and the dirty flag untouched.
		return BackupSetManagerFactory.getInstance().getBackupSet(id);
	}

}
