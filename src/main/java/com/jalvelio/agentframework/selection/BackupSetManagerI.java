/*
 * Declares what a backup set manager offers, keyed by BackupSetId. Sets are loaded, listed,
 * created, renamed and deleted, and one is marked active. Each set carries a schedule and an
 * optional last backup time.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.schedule.Schedule;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Manages the backup sets: listing, creation, renaming, deletion, the active set, schedules and last backup times.
 */
public interface BackupSetManagerI {

	/**
	 * @return the number of backup sets loaded
	 */
	int loadBackupSets() throws IOException;

	BackupSetList listBackupSets();

	boolean hasMultipleBackupSets();

	/**
	 * The caller supplies the GUID and the initial schedule; every other method of this interface
	 * takes the returned ID.
	 */
	BackupSetId createBackupSet(String name, UUID guid, Schedule schedule) throws Exception;

	void renameBackupSet(BackupSetId backupSet, String newName) throws Exception;

	void deleteBackupSet(BackupSetId backupSet) throws Exception;

	BackupSetId getActiveBackupSetID();

	void setActiveBackupSet(BackupSetId backupSet) throws Exception;

	/**
	 * The same set the ID from getActiveBackupSetID names, returned as a full BackupSetI.
	 */
	BackupSetI getActiveBackupSet() throws Exception;

	BackupSetI getBackupSetI(BackupSetId backupSet) throws Exception;

	boolean isEmpty(BackupSetId backupSet);

	Schedule getSchedule(BackupSetId backupSet) throws Exception;

	void setSchedule(BackupSetId backupSet, Schedule schedule) throws Exception;

	Optional<Date> getLastBackupTime(BackupSetId backupSet);

	void setLastBackupTime(BackupSetId backupSet, Date time);

	Map<BackupSetId, Optional<Date>> getBackupSetIdDates();
}
