/*
 * Keeps the in-memory registry of backup sets keyed by BackupSetId, along with which set is active
 * and the last backup time recorded per set. init reads every backupset*.xml file in the install
 * directory, always adds the default set, and restores the active set from the GUID saved in user
 * settings. It then hands this manager to LastBackupTimes. Creating, renaming, deleting, looking
 * up and switching sets all lock on Selection.LOCK, and a change of active set writes that GUID
 * back to user settings through save. The filter operations walk a sorted snapshot of the ids and
 * re-evaluate each set's selection tree.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backupset.export.BackupsetExport;
import com.jalvelio.agentservice.indexdb.sqlite.LastBackupTimes;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.itql.CloseIterator;
import com.jalvelio.util.text.StringUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class BackupSetManager implements BackupSetManagerI {

	private static final Logger log = Logger.getLogger(BackupSetManager.class);
	/**
	 * Flag set given to every BackupSet this manager constructs, whether it is loaded, created or
	 * the default.
	 */
	private static final Set<NodeFlag> USER_SET_ATTRIBS = EnumSet.of(NodeFlag.USER);

	/**
	 * Null until loadBackupSets runs, which leaves it at the default id when no saved GUID
	 * matched.
	 */
	private BackupSetId activeSet = null;
	private Map<BackupSetId, BackupSetI> backupSets = new HashMap<>();
	/**
	 * Written through setLastBackupTime; ids with no entry read back as absent.
	 */
	private HashMap<BackupSetId, Date> lastBackupTimes = new HashMap<BackupSetId, Date>();

	
	/**
	 * Pairs a parsed set file with the id chosen for it, and resolve builds the BackupSet from the
	 * two.
	 */
	private class BackupSetReference {
		public File file;
		public BackupSetId identifier;
		
		@Override
		public String toString() {
			return String.format("File: %s, GUID: %s, Name: %s, Number: %s",
				file.getName(),
				identifier.getGUID(),
				identifier.getName(),
				identifier.getNumber()
			);
		}
		
		public BackupSetI resolve() {
			return new BackupSet(identifier, file, USER_SET_ATTRIBS);
		}
	}
	
	/**
	 * Sets are loaded first, so the registry is filled before LastBackupTimes is given this
	 * manager. An IOException is logged rather than thrown, so init itself never fails.
	 */
	public void init() {
		try {
			loadBackupSets();

			UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
			new LastBackupTimes(userSettings, this).invoke();
		} catch(IOException e) {
			Logger.getLogger(BackupSetManager.class).error("Could not read backup set list", e);
		}
	}

	/**
	 * Files that fail to parse, or whose root is not a selection element, come back absent and are
	 * skipped. A FileNotFoundException from the directory listing yields an empty list, and other
	 * IOExceptions reach the caller.
	 */
	private List<BackupSetI> loadFromSetFiles(File setPath) throws IOException {
		
		List<BackupSetI> result = new ArrayList<>();
		
		try (CloseIterator<FileInfo> it = DirIteratorFactory.create(setPath.getAbsolutePath(), "backupset*.xml", false)) {
			while(it.hasNext()) {
				FileInfo f = it.next();
				File file = f.getFile();
				Optional<BackupSetI> backupSetOptional = loadBackupSet(file);
				if(backupSetOptional.isPresent()) {
					result.add(backupSetOptional.get());
				}
			}
		}
		catch(FileNotFoundException e) {
			return Collections.emptyList();
		}
		
		return result;
	}
	
	private Optional<BackupSetI> loadBackupSet(File file) {
		try {
			// External general and parameter entities, external DTD loading and entity expansion
			// are all switched off before parsing.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Element rootElement = factory.newDocumentBuilder().parse(file).getDocumentElement();
			if("selection".equals(rootElement.getTagName())) {
				BackupSetReference ref = new BackupSetReference();
				ref.file = file;
				BackupSetId lastId = BackupSet.extractIdFromElement(rootElement);
				// Assign an unused number so that duplicate ids get resolved
				int nextNumber = BackupSetIdUtils.getUnusedNumber(lastId.getGUID(), lastId.getNumber());
				// A set saved without a name is named from its number, so number 3 becomes "#3".
				String nextName = StringUtils.hasText(lastId.getName()) ?
						lastId.getName() :
						"#" + (nextNumber);
				
				ref.identifier = new BackupSetId(lastId.getGUID(), nextNumber, nextName);
				return Optional.of(ref.resolve());
			}
		}
		catch(Exception e) {
			// Any failure while parsing or building the id is reduced to a warning, and the file
			// is skipped.
			log.warn("Error loading backup set: " + e.getMessage());
		}
		return Optional.absent();
	}
	
	/**
	 * The default set is bound to DEFAULT_SET_FILE but is put into the map only when the default
	 * id is missing, so a default already loaded from disk is kept.
	 */
	private void addDefaultBackupSet() {
		BackupSetI temp = new BackupSet(BackupSetIdUtils.getDefaultInstance(), Files.getFile(AppFile.DEFAULT_SET_FILE), USER_SET_ATTRIBS);
		if (!backupSets.containsKey(BackupSetIdUtils.getDefaultInstance()))
			backupSets.put(BackupSetIdUtils.getDefaultInstance(), temp);
	}
	
	/**
	 * Maps a set number to a file in the install directory named after the default set file with
	 * its extension removed. 0 returns the default file itself, a positive n gives base_n.xml and
	 * a negative n gives base_test_n.xml, so with base "set", 2 gives set_2.xml and -1 gives
	 * set_test_-1.xml.
	 */
	private File getBackupSetFile(int id) {
		String fileName = AppFile.DEFAULT_SET_FILE.getFilename();
		if(id == 0) {
			return Files.getFile(AppFile.DEFAULT_SET_FILE);
		}
		String name = fileName;
		int pos = name.lastIndexOf('.');
		if (pos > 0) {
			name = name.substring(0,pos);
		}
		if (id>0) {
			return new File(Files.getInstallDir(), name + "_" + id + ".xml");
		} else {
			return new File(Files.getInstallDir(), name + "_test_" + id + ".xml");
		}
	}
	
	
	/**
	 * The files are read outside the lock, and the registry is replaced under Selection.LOCK. If
	 * several sets carry the saved active GUID, the last one iterated wins. activeSet is not
	 * cleared first, so an earlier active id survives when nothing matches. The returned count
	 * includes the default set.
	 */
	public int loadBackupSets() throws IOException {
		List<BackupSetI> setList = loadFromSetFiles(Files.getInstallDir());

		UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
		String activeSetGuid = UserSetting.BACKUPSET_ACTIVE_GUID.getString(userSettings);

		synchronized(Selection.LOCK) {
			backupSets.clear();
			for (BackupSetI set : setList) {
				backupSets.put(set.getId(), set);

				if (set.getId().getGUID().toString().equals(activeSetGuid)) {
					activeSet = set.getId();
				}
			}
		
			if (setList.isEmpty()) {
				Logger.getLogger(BackupSet.class).warn("No backup sets found - Creating default set.");
			}
			
			// The default is always added!
			addDefaultBackupSet();
			
			if (activeSet == null)
				activeSet = BackupSetIdUtils.getDefaultInstance();

			return backupSets.size();
		}
	}

	/**
	 * Persists only the active set's GUID to user settings and never writes set files. Failures
	 * are logged, not thrown, and the return value is the current set count.
	 */
	public int save() throws IOException {
		synchronized(Selection.LOCK) {
			try {
				UserSettings userSettings =Manager.getInstance().getCoreFactory().getUserSettings();
				UserSetting.BACKUPSET_ACTIVE_GUID.setValue(userSettings, activeSet.getGUID().toString());
				Manager.getInstance().getCoreFactory().saveUserSettings();
			} catch (Exception e) {
				Logger.getLogger(BackupSetManager.class).error("Could not save active backup set setting", e);
			}

			return backupSets.size();
		}
	}
	
	@Override
	public BackupSetId getActiveBackupSetID() {
		synchronized(Selection.LOCK) {
			if (activeSet != null) {
				if (backupSets.containsKey(activeSet))
					return activeSet;
				else
					activeSet = BackupSetIdUtils.getDefaultInstance();
			}
			
			return activeSet;
		}
	}

	/**
	 * Null selects the default set. The change test compares against the previous active id, or
	 * the default if there was none. An unknown id throws before activeSet is touched. save runs
	 * outside the lock and only when the id really changed.
	 */
	public void setActiveBackupSet(BackupSetId backupSet) throws Exception {
		if (backupSet==null) {
			backupSet = BackupSetIdUtils.getDefaultInstance();
		}
		
		boolean changed = false;
		synchronized(Selection.LOCK) {
			BackupSetId prev = (activeSet != null ? activeSet : BackupSetIdUtils.getDefaultInstance());
			changed = !prev.equals(backupSet);
			
			if(!backupSets.containsKey(backupSet)) {
				throw new Exception(Shortcuts.$S("B_S_Backup_set_not_found", backupSet));
			}
			activeSet = backupSet;
		}
		
		if (changed)
			save();
	}

	/**
	 * Matches on the GUID's string form. A null GUID selects the default, and a GUID that matches
	 * no set does nothing.
	 */
	public void setActiveBackupSet(String backupSetGUID) throws Exception {
		
		if(backupSetGUID == null) {
			setActiveBackupSet((BackupSetId)null);
			return;
		}
		
		for(BackupSetI set : backupSets.values()) {
			if(set.getGUID().toString().equals(backupSetGUID)) {
				setActiveBackupSet(set.getId());
				return;
			}
		}
	}
	
	/**
	 * The default set counts toward the size, so one user set plus the default already gives true
	 * on server edition.
	 */
	public boolean hasMultipleBackupSets() {
		synchronized(Selection.LOCK) {
			return Manager.isServerEdition() && backupSets.size() > 1;
		}
	}
	
	@Override
	public BackupSetList listBackupSets() {
		
		synchronized(Selection.LOCK) {
			// Returns a sorted copy of the ids taken under the lock, so callers can iterate it
			// while the registry changes.
			List<BackupSetId> sets = new ArrayList<>(backupSets.size());
			sets.addAll(backupSets.keySet());
			Collections.sort(sets);
			return new BackupSetList(sets.toArray(new BackupSetId[sets.size()]));
		}
	}
	
	public BackupSetId createBackupSet(String name, UUID guid, Schedule schedule) throws Exception {
		
		// The name is trimmed before it is compared with the localized default label, so " Default
		// " is rejected too.
		if(!StringUtils.hasText(name) || name.trim().equals(Shortcuts.$S("B_S_Default"))) {
			throw new Exception(Shortcuts.$S("B_S_Invalid_backup_set_name"));
		}
		name = name.trim();
		
		synchronized(Selection.LOCK) {
			// The limit counts every registered set, the default included.
			if(backupSets.size() >= 10) {
				throw new Exception(Shortcuts.$S("B_S_Maximum_backup_sets_exceeded"));
			}
			
			if(guid == null) {
				guid = UUID.randomUUID();
			}

			// Verify that backup set does not already exist:
			for(BackupSetId id : backupSets.keySet()) {
				if(id.getName().contentEquals(name)) {
					throw new Exception(Shortcuts.$S("B_S_Duplicate_backup_set_name", name));
				}
				if(id.getGUID().equals(guid)) {
					throw new Exception(Shortcuts.$S("B_S_Duplicate_GUID",guid));
				}
			}
			
			// The number chosen here also picks the set's file through getBackupSetFile.
			int id = BackupSetIdUtils.getUnusedNumber(guid, 0);
			BackupSetI backupSet = new BackupSet(new BackupSetId(guid, id, name), getBackupSetFile(id), USER_SET_ATTRIBS);
			backupSet.setSchedule(schedule);
			// The set is registered before anything is written, so if a save below throws, it
			// stays in the map and the exception goes to the caller.
			backupSets.put(backupSet.getId(), backupSet);
			
			try {
				// save stores the active GUID setting. The set file is then written, the schedule
				// applied again and the file written a second time.
				save();
				backupSet.save();
				backupSet.setSchedule(schedule);
				backupSet.save();
			}
			catch (Exception e) {
				throw e;
			}

			System.out.println("backupSetList size: " + backupSets.size());
			BackupSetId result = backupSet.getId();
			if(getBackupSet(result) == null) {
				throw new Exception("B_S_Create_failed");
			}
			return result;
		}
	}

	/**
	 * The default set can never be renamed. The new name only has to contain text and differ from
	 * the default label once trimmed, and the set is written back to its file while the lock is
	 * held.
	 */
	public void renameBackupSet(BackupSetId backupSet, String newName) throws Exception {
		if (backupSet==null) {
			throw new IllegalArgumentException("Backup set is required");
		}
		if (backupSet.isDefaultBackupSet()) {
			throw new Exception(Shortcuts.$S("B_S_Default_backup_rename_not_allowed", backupSet));
		}

		if(!StringUtils.hasText(newName) || newName.trim().equals(Shortcuts.$S("B_S_Default"))) {
			throw new Exception(Shortcuts.$S("B_S_Invalid_backup_set_name"));
		}
		
		synchronized(Selection.LOCK) {
			BackupSetI set = getBackupSet(backupSet);
			if (set == null) {
				throw new Exception(Shortcuts.$S("B_S_Backup_set_not_found", backupSet));
			}

			set.getId().getName();
			set.rename(newName.trim());
			
			set.save();
		}
	}

	/**
	 * The set is removed from the map and its file deleted under the lock. If it was the active
	 * set, the next getActiveBackupSetID switches to the default.
	 */
	public void deleteBackupSet(BackupSetId backupSetID) throws Exception {
		
		if (backupSetID==null) {
			throw new IllegalArgumentException("BackupSet argument is required");
		}
		if (backupSetID.isDefaultBackupSet()) {
			throw new IllegalArgumentException("Default backup set cannot be deleted");
		}
		
		synchronized(Selection.LOCK) {
			BackupSetI set = backupSets.get(backupSetID);
			if(set == null) {
				throw new Exception(Shortcuts.$S("B_S_Backup_set_not_found", backupSetID));
			}
			
			backupSets.remove(set.getId());
			set.getFile().delete();
		}
	}
	
	/**
	 * An unknown id makes getBackupSet throw, so no null result is dereferenced here.
	 */
	public Schedule getSchedule(BackupSetId backupSet) throws Exception {
		return getBackupSet(backupSet).getSchedule();
	}
	
	/**
	 * The lookup is the only step that takes Selection.LOCK. The save and schedule calls run on
	 * the set without it.
	 */
	public void setSchedule(BackupSetId backupSet, Schedule schedule) throws Exception {
		BackupSetI set = getBackupSet(backupSet);
		set.save();
		set.setSchedule(schedule);
		set.save();
	}
	
	/**
	 * Null means the default set. A missing id throws a localized not-found Exception, so a null
	 * result is never returned.
	 */
	public BackupSetI getBackupSet(BackupSetId set) throws Exception {
		if (set==null) {
			set = BackupSetIdUtils.getDefaultInstance();
		}
		
		synchronized(Selection.LOCK) {
			BackupSetI result = backupSets.get(set);
			if(result == null) {
				throw new Exception(Shortcuts.$S("B_S_Backup_set_not_found", set));
			}
			return result;
		}
	}
	
	@Override
	public BackupSetI getBackupSetI(BackupSetId set) throws Exception {
		return getBackupSet(set);
	}
	
	@Override
	public BackupSetI getActiveBackupSet() throws Exception {
		return getBackupSet(getActiveBackupSetID());
	}
	
	/**
	 * Any lookup failure is logged and the set is reported as empty.
	 */
	public boolean isEmpty(BackupSetId set) {
		try {
			BackupSetI bset = getBackupSet(set);
			return bset.isEmpty();
		}
		catch(Exception e) {
			Logger.getLogger(BackupSetManager.class).error(e);
			return true;
		}
	}
	
	public BackupSetId getBackupSetID(int number) throws Exception {
		synchronized(Selection.LOCK) {
			// Number 0 always returns the default id without checking the map, and other numbers
			// are found by a linear scan.
			if (number==0)
				return BackupSetIdUtils.getDefaultInstance();
			for (BackupSetId id : backupSets.keySet()) {
				if (id.getNumber() == number) {
					return id;
				}
			}
			throw new Exception(Shortcuts.$S("B_S_Backup_set_not_found",number));
		}
	}
	
	public BackupSetId getBackupSetID(UUID guid) throws Exception {
		synchronized(Selection.LOCK) {
			// A null GUID stands for the default set.
			if (guid == null)
				return BackupSetIdUtils.getDefaultInstance();
			
			for (BackupSetId id : backupSets.keySet()) {
				if (id.getGUID().equals(guid)) {
					return id;
				}
			}
			throw new Exception(Shortcuts.$S("B_S_Backup_set_not_found",guid.toString()));
		}
	}
	
	/**
	 * When the default is missing from the map it is added and looked up again, and a second
	 * failure becomes an IllegalStateException.
	 */
	public BackupSetI getDefaultBackupSet() {
		try {
			return getBackupSet(BackupSetIdUtils.getDefaultInstance());
		}
		catch(Exception e) {
			addDefaultBackupSet();
			try {
				return getBackupSet(BackupSetIdUtils.getDefaultInstance());
			}
			catch(Exception e2) {
				throw new IllegalStateException("Unexpected state: No default backup set");
			}
		}
	}

	public void resetGlobalFilters() {
		resetGlobalFilters(Manager.getInstance().getCoreFactory().getFilterManager());
	}

	/**
	 * Works from the snapshot that listBackupSets returns, so each getBackupSet takes the lock
	 * again. A failure on one set is logged and the loop goes on to the next. updateSelection
	 * recomputes the selection state from the set's root node after its filters change.
	 */
	public void resetGlobalFilters(FilterManagerI filterManager) {
		BackupSetList backupSetList = listBackupSets();
		if(backupSetList == null) {
			return;
		}
		
		BackupSetId[] backupSets = backupSetList.list();
		if(backupSets == null) {
			return;
		}
		
		for(BackupSetId id : backupSets) {
			try {
				BackupSetI set = getBackupSet(id);
				if(set == null) {
					continue;
				}
				set.resetGlobalFilters(filterManager);
				
				SelectionUtils.updateSelection(set.getRootNode());
			}
			catch(Exception e) {
				Logger.getLogger(BackupSetManager.class).error(e);
			}
		}
	}
	
	/**
	 * Same snapshot-and-continue loop as resetGlobalFilters, but it refreshes the refreshable
	 * filters instead of resetting the global ones.
	 */
	public void refreshRefreshableFilters() {
		BackupSetList backupSetList = listBackupSets();
		if(backupSetList == null) {
			return;
		}
		
		BackupSetId[] backupSets = backupSetList.list();
		if(backupSets == null) {
			return;
		}
		
		for(BackupSetId id : backupSets) {
			try {
				BackupSetI set = getBackupSet(id);
				if(set == null) {
					continue;
				}
				set.refreshRefreshableFilters();
				
				SelectionUtils.updateSelection(set.getRootNode());
			}
			catch(Exception e) {
				Logger.getLogger(BackupSetManager.class).error(e);
			}
		}
		
	}

	public void removeUserFilter(SelectionRule filter) {
		BackupSetList backupSetList = listBackupSets();
		if(backupSetList == null) {
			return;
		}
		
		BackupSetId[] backupSets = backupSetList.list();
		if(backupSets == null) {
			return;
		}
		
		for(BackupSetId id : backupSets) {
			try {
				BackupSetI set = getBackupSet(id);
				if(set == null) {
					continue;
				}
				// A set is saved only when at least one rule was removed from it, yet every set's
				// selection is recomputed.
				if(set.removeUserFilter(filter) > 0) {
					set.save();
				}
				
				SelectionUtils.updateSelection(set.getRootNode());
			}
			catch(Exception e) {
				Logger.getLogger(BackupSetManager.class).error(e);
			}
		}
	}
	
	/**
	 * Both export overloads hand the work straight to BackupsetExport, and only this one can
	 * throw.
	 */
	public void exportBackupsetSelection(File file) throws Exception {
		BackupsetExport.doExport(file);
	}

	public void exportBackupSetSelection(String reportFilename) {
        BackupsetExport.doExport(reportFilename);
	}

	@Override
	public Optional<Date> getLastBackupTime(BackupSetId backupSetId) {
		return Optional.fromNullable(lastBackupTimes.get(backupSetId));
	}

	@Override
	public void setLastBackupTime(BackupSetId backupSetId, Date time) {
		lastBackupTimes.put(backupSetId, time);
	}

	@Override
	public Map<BackupSetId, Optional<Date>> getBackupSetIdDates() {
		Map<BackupSetId, Optional<Date>> backupSetIdLastBackupDates = new LinkedHashMap<>();
		for (BackupSetId id : listBackupSets().list()) {
			backupSetIdLastBackupDates.put(id, getLastBackupTime(id));
		}

		return backupSetIdLastBackupDates;
	}

}
