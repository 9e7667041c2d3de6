/*
 * Implements the backup set manager by passing every call unchanged to the SelectionTreeI given at
 * construction. No method adds logic, caching or state of its own, so each result, and each
 * exception, is exactly what the service returns or throws. Callers may therefore use it wherever
 * a BackupSetManagerI is wanted. Any call order the service requires still holds through this
 * class.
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
 * The backup set manager of the console and the command line: every request goes to the service's backup tree.
 */
public class BackupSetManagerClientImpl implements BackupSetManagerI {

	/**
	 * The only delegate. It is final and checked for null in the constructor, so no method needs
	 * its own null check or can see it change.
	 */
	private final SelectionTreeI service;

	/**
	 * A null service fails here with IllegalArgumentException, rather than as a
	 * NullPointerException at the first forwarded call.
	 */
	public BackupSetManagerClientImpl(SelectionTreeI service) {
		if (service == null) {
			throw new IllegalArgumentException("service is required");
		}
		this.service = service;
	}

	@Override
	public int loadBackupSets() throws IOException {
		// The count, and any IOException, come straight from the service.
		return service.loadBackupSets();
	}

	@Override
	public BackupSetList listBackupSets() {
		return service.listBackupSets();
	}

	@Override
	public boolean hasMultipleBackupSets() {
		return service.hasMultipleBackupSets();
	}

	@Override
	public BackupSetId createBackupSet(String name, UUID guid, Schedule schedule) throws Exception {
		return service.createBackupSet(name, guid, schedule);
	}

	@Override
	public void renameBackupSet(BackupSetId backupSet, String newName) throws Exception {
		service.renameBackupSet(backupSet, newName);
	}

	@Override
	public void deleteBackupSet(BackupSetId backupSet) throws Exception {
		service.deleteBackupSet(backupSet);
	}

	@Override
	public BackupSetId getActiveBackupSetID() {
		// Only the ID is fetched here; getActiveBackupSet asks the service separately for the set
		// object.
		return service.getActiveBackupSetID();
	}

	@Override
	public void setActiveBackupSet(BackupSetId backupSet) throws Exception {
		service.setActiveBackupSet(backupSet);
	}

	@Override
	public BackupSetI getActiveBackupSet() throws Exception {
		return service.getActiveBackupSet();
	}

	@Override
	public BackupSetI getBackupSetI(BackupSetId backupSet) throws Exception {
		return service.getBackupSetI(backupSet);
	}

	@Override
	public boolean isEmpty(BackupSetId backupSet) {
		return service.isEmpty(backupSet);
	}

	@Override
	public Schedule getSchedule(BackupSetId backupSet) throws Exception {
		return service.getSchedule(backupSet);
	}

	@Override
	public void setSchedule(BackupSetId backupSet, Schedule schedule) throws Exception {
		service.setSchedule(backupSet, schedule);
	}

	@Override
	public Optional<Date> getLastBackupTime(BackupSetId backupSet) {
		return service.getLastBackupTime(backupSet);
	}

	@Override
	public void setLastBackupTime(BackupSetId backupSet, Date time) {
		service.setLastBackupTime(backupSet, time);
	}

	@Override
	public Map<BackupSetId, Optional<Date>> getBackupSetIdDates() {
		return service.getBackupSetIdDates();
	}
}
