package com.jalvelio.agentconsole.main;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * A single backup set manager. this manager makes sure that only a default backup set exists.
 */
class SingleBackupSetManager implements BackupSetManagerI
{
	/**
	 * Only setSchedule delegates to this wrapped manager. Loading and lookup go through
	 * Manager.getInstance() instead.
	 */
	private BackupSetManagerI backupSetManager;

	public SingleBackupSetManager(BackupSetManagerI backupSetManager)
	{
		this.backupSetManager = backupSetManager;
	}

	/**
	 * Backup sets may not be created in single backup set mode.
	 */
	@Override
	public BackupSetId createBackupSet(String name, UUID guid, Schedule schedule)
	{
		throw new IllegalStateException("Backup sets may not be created in single backup set mode");
	}

	/**
	 * Backup sets may not be deleted in single backup set mode.
	 */
	@Override
	public void deleteBackupSet(BackupSetId backupSet) throws Exception
	{
		throw new IllegalStateException("Backup sets may not be created in single backup set mode");
	}

	/**
	 * Forward the call to the backup set manager routine
	 * 
	 * @throws IOException
	 */
	@Override
	public int loadBackupSets() throws IOException
	{
		// Returns the count reported by the global manager without filtering it down to the
		// default set.
		return Manager.getInstance().getBackupSetManager().loadBackupSets();
	}

	/**
	 * Always resolves the default set. Any exception is rethrown as an unchecked
	 * IllegalStateException that carries the original message and stack trace, but not the cause.
	 */
	public BackupSetI getActiveBackupSet()
	{
		try
		{
			return Manager.getInstance().getBackupSetManager().getBackupSetI(BackupSetIdUtils.getDefaultInstance());
		}
		catch (Exception e)
		{
			IllegalStateException err = new IllegalStateException(e.getMessage());
			err.setStackTrace(e.getStackTrace());
			throw err;
		}
	}

	@Override
	public BackupSetId getActiveBackupSetID()
	{
		return BackupSetIdUtils.getDefaultInstance();
	}

	@Override
	public BackupSetI getBackupSetI(BackupSetId set)
	{
		// A null id is treated as the default set.
		if (set != null && !set.equals(BackupSetIdUtils.getDefaultInstance()))
		{
			throw new IllegalStateException("Only the default backup set exists in single backup set mode");
		}

		return getActiveBackupSet();
	}

	@Override
	public Schedule getSchedule(BackupSetId backupSet) throws Exception
	{
		return getBackupSetI(backupSet).getSchedule();
	}

	@Override
	public boolean isEmpty(BackupSetId set)
	{
		return getBackupSetI(set).isEmpty();
	}

	@Override
	public boolean hasMultipleBackupSets()
	{
		// Always false, because listBackupSets returns exactly one id.
		return false;
	}

	@Override
	public BackupSetList listBackupSets()
	{
		//
		// Only one backup set currently exists; the active one
		return new BackupSetList(new BackupSetId[] { getActiveBackupSetID() });
	}

	/**
	 * Backup sets may not be renamed in single backup set mode.
	 */
	@Override
	public void renameBackupSet(BackupSetId backupSet, String newName)
	{
		throw new IllegalStateException("Renaming backup sets in single backup set mode is not allowed");
	}

	/**
	 * Only the default backup set instance may be made active.
	 */
	@Override
	public void setActiveBackupSet(BackupSetId backupSet)
	{
		// Null or the default id is accepted and nothing changes, since the default set is always
		// active.
		if (backupSet != null && !backupSet.equals(BackupSetIdUtils.getDefaultInstance()))
		{
			throw new IllegalStateException("Changing the active backup set in single backup set mode is not allowed");
		}
	}

	/**
	 * Only the default backup schedule may be changed.
	 */
	@Override
	public void setSchedule(BackupSetId backupSet, Schedule schedule) throws Exception
	{
		if (backupSet != null && !backupSet.equals(BackupSetIdUtils.getDefaultInstance()))
		{
			throw new IllegalStateException("Only changing of default backup set schedule is allowed in single backup set mode is not allowed");
		}

		// The id is passed on unchanged, including null.
		backupSetManager.setSchedule(backupSet, schedule);
	}

	/**
	 * Not supported in single backup set mode.
	 */
	public void exportBackupsetSelection(File file) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported in single backup set mode.
	 */
	public void exportBackupSetSelection(String reportFilename)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Last-backup-time bookkeeping is not available in this mode. All three methods throw.
	 */
	public Optional<Date> getLastBackupTime(BackupSetId backupSetId)
	{
		throw new UnsupportedOperationException();
	}

	public Map<BackupSetId, Optional<Date>> getBackupSetIdDates()
	{
		throw new UnsupportedOperationException();
	}

	public void setLastBackupTime(BackupSetId backupSetId, Date time)
	{
		throw new UnsupportedOperationException();
	}
}
