/*
 * Stands in for the backup tree service and passes every call on to the tree its factory makes.
 * The tree is made on the first call of any method, through tree(), so constructing the proxy does
 * not need the service to be ready. Each method returns the delegate's result and lets the
 * delegate's exceptions through unchanged.
 */
package com.jalvelio.agentframework.gui.backupselectiontree;

import com.google.common.base.Optional;
import com.jalvelio.agentframework.backupsets.BackupSetId;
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
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/** The service's backup tree, obtained from the factory when first used. */
public class TreeNodeLoaderProxy implements SelectionTreeI {

	/** Makes the backup tree used. */
	public interface Factory {

		/**
		 * Called from tree() while the proxy's lock is held. An unchecked exception thrown here
		 * reaches the caller of whichever proxy method was used.
		 */
		SelectionTreeI createSelectionTree();
	}

	private final Factory factory;
	/**
	 * Null until the first successful factory call; it is read and written only inside tree(),
	 * under the proxy's lock.
	 */
	private SelectionTreeI tree;

	public TreeNodeLoaderProxy(Factory factory) {
		this.factory = factory;
	}

	/**
	 * Synchronized so that concurrent first calls from loader threads make the tree only once.
	 * Only getting the delegate is locked; the delegated call itself runs outside the lock.
	 */
	private synchronized SelectionTreeI tree() {
		if (tree == null) {
			// If the factory throws, the field stays null and the next call tries again.
			tree = factory.createSelectionTree();
		}
		return tree;
	}

	@Override
	public String getNewSession() {
		// The session string is not interpreted here. Callers pass it back unchanged to the chunk
		// methods below, as RpcFileTableLoader does for each folder it loads.
		return tree().getNewSession();
	}

	@Override
	public BackupTreeNodeSet getBranchesChunk(String session, BackupTreeNode branch, int minChunkSize, int maxChunkSize) throws Exception {
		return tree().getBranchesChunk(session, branch, minChunkSize, maxChunkSize);
	}

	@Override
	public BackupTreeNodeSet getRootNodes(File userDocumentsFolder) {
		return tree().getRootNodes(userDocumentsFolder);
	}

	@Override
	public BackupTreeNode getFileNode(File file) throws Exception {
		return tree().getFileNode(file);
	}

	@Override
	public FileSet getFilesChunk(String session, File folder, boolean includeFolders, boolean includeHidden, int minChunkSize, int maxChunkSize) throws Exception {
		return tree().getFilesChunk(session, folder, includeFolders, includeHidden, minChunkSize, maxChunkSize);
	}

	@Override
	public FileSet getFoldersChunk(String session, File folder, boolean includeHidden, int minChunkSize, int maxChunkSize, BackupSetId backupSet) throws Exception {
		return tree().getFoldersChunk(session, folder, includeHidden, minChunkSize, maxChunkSize, backupSet);
	}

	@Override
	public String getPluginDataChunk(String session, BackupTreeNode plugin, String hint) throws Exception {
		return tree().getPluginDataChunk(session, plugin, hint);
	}

	@Override
	public String getPluginMetaData(BackupTreeNode node, MetaDataType preferredType) {
		return tree().getPluginMetaData(node, preferredType);
	}

	@Override
	public String sendPluginRequest(BackupTreeNode plugin, String request) throws Exception {
		return tree().sendPluginRequest(plugin, request);
	}

	@Override
	public SelectionFlagSet getSelection(BackupTreeNode node) throws Exception {
		return tree().getSelection(node);
	}

	@Override
	public SelectionFlagSet getFileSelection(File file) throws Exception {
		return tree().getFileSelection(file);
	}

	@Override
	public BackupTreeNodeSet getSelectionBatch(BackupTreeNodeSet nodes) throws Exception {
		return tree().getSelectionBatch(nodes);
	}

	/**
	 * Selection changes go straight to the delegate and the proxy keeps no copy of its own.
	 */
	@Override
	public SelectionFlagSet setSelection(BackupTreeNode node, SelectionFlagSet selection) throws Exception {
		return tree().setSelection(node, selection);
	}

	@Override
	public SelectionFlagSet setFileSelection(File file, SelectionFlagSet selection) throws Exception {
		return tree().setFileSelection(file, selection);
	}

	@Override
	public FileSet setMultiFileSelection(FileSet files, SelectionFlagSet selection) throws Exception {
		return tree().setMultiFileSelection(files, selection);
	}

	@Override
	public SelectionFlagSet deselect(BackupTreeNode node) throws Exception {
		return tree().deselect(node);
	}

	/**
	 * Together with saveSelection below, this lets a caller save only when something changed; the
	 * proxy itself never saves.
	 */
	@Override
	public boolean hasSelectionChanged() {
		return tree().hasSelectionChanged();
	}

	@Override
	public void saveSelection() throws IOException {
		tree().saveSelection();
	}

	@Override
	public SelectionRuleSet getRules(BackupTreeNode node) throws Exception {
		return tree().getRules(node);
	}

	@Override
	public void addRule(BackupTreeNode node, SelectionRule rule) throws Exception {
		tree().addRule(node, rule);
	}

	@Override
	public void removeRule(BackupTreeNode node, SelectionRule rule) throws Exception {
		tree().removeRule(node, rule);
	}

	@Override
	public SelectionRuleSet getNamedFileFilters() {
		return tree().getNamedFileFilters();
	}

	@Override
	public SelectionRuleSet getNamedExclusionFileFilters() {
		return tree().getNamedExclusionFileFilters();
	}

	/**
	 * Named filter edits are forwarded by name. The proxy does not keep the rule sets returned by
	 * the getters above.
	 */
	@Override
	public SelectionRule createNamedFileFilter(String name, String definition) throws Exception {
		return tree().createNamedFileFilter(name, definition);
	}

	@Override
	public SelectionRule modifyNamedFileFilter(String name, String definition) throws Exception {
		return tree().modifyNamedFileFilter(name, definition);
	}

	@Override
	public void renameNamedFileFilter(String oldName, String newName) throws Exception {
		tree().renameNamedFileFilter(oldName, newName);
	}

	@Override
	public void removeNamedFileFilter(String name) throws Exception {
		tree().removeNamedFileFilter(name);
	}

	@Override
	public void resetGlobalFilters() {
		tree().resetGlobalFilters();
	}

	/**
	 * The UNC path is forwarded exactly as the caller gives it; the proxy does not check its form.
	 */
	@Override
	public BackupTreeNode addNetworkFolder(String uncPath) throws Exception {
		return tree().addNetworkFolder(uncPath);
	}

	@Override
	public void removeNetworkFolder(String uncPath) throws Exception {
		tree().removeNetworkFolder(uncPath);
	}

	/**
	 * Backup set calls are forwarded like the rest; the proxy keeps no state apart from the
	 * delegate.
	 */
	@Override
	public int loadBackupSets() throws IOException {
		return tree().loadBackupSets();
	}

	@Override
	public BackupSetList listBackupSets() {
		return tree().listBackupSets();
	}

	@Override
	public boolean hasMultipleBackupSets() {
		return tree().hasMultipleBackupSets();
	}

	/**
	 * The returned id comes from the delegate; the proxy does not record it or switch the active
	 * set.
	 */
	@Override
	public BackupSetId createBackupSet(String name, UUID guid, Schedule schedule) throws Exception {
		return tree().createBackupSet(name, guid, schedule);
	}

	@Override
	public void renameBackupSet(BackupSetId backupSet, String newName) throws Exception {
		tree().renameBackupSet(backupSet, newName);
	}

	@Override
	public void deleteBackupSet(BackupSetId backupSet) throws Exception {
		tree().deleteBackupSet(backupSet);
	}

	@Override
	public BackupSetId getActiveBackupSetID() {
		return tree().getActiveBackupSetID();
	}

	@Override
	public void setActiveBackupSet(BackupSetId backupSet) throws Exception {
		tree().setActiveBackupSet(backupSet);
	}

	@Override
	public BackupSetI getActiveBackupSet() throws Exception {
		return tree().getActiveBackupSet();
	}

	@Override
	public BackupSetI getBackupSetI(BackupSetId backupSet) throws Exception {
		return tree().getBackupSetI(backupSet);
	}

	@Override
	public boolean isEmpty(BackupSetId backupSet) {
		return tree().isEmpty(backupSet);
	}

	@Override
	public Schedule getSchedule(BackupSetId backupSet) throws Exception {
		return tree().getSchedule(backupSet);
	}

	@Override
	public void setSchedule(BackupSetId backupSet, Schedule schedule) throws Exception {
		tree().setSchedule(backupSet, schedule);
	}

	@Override
	public Optional<Date> getLastBackupTime(BackupSetId backupSet) {
		return tree().getLastBackupTime(backupSet);
	}

	@Override
	public void setLastBackupTime(BackupSetId backupSet, Date time) {
		tree().setLastBackupTime(backupSet, time);
	}

	@Override
	public Map<BackupSetId, Optional<Date>> getBackupSetIdDates() {
		// The delegate's map is returned without the proxy making a copy of it.
		return tree().getBackupSetIdDates();
	}
}
