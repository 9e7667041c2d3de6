/*
 * Looks up backup sets by id, giving their XML file, and by name, giving their id, over two maps
 * supplied by the folder loader. The getters throw NullPointerException for unknown ids and names;
 * the contains methods let callers check first.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class BackupSetListModel
{

	private final Map<UUID,File> backupSetFileIdMap;
	private final Map<String,UUID> backupSetNameIdMap;
	
	/**
	 * Keeps the maps by reference; being package-private, it is built only from this package, such
	 * as by the folder loader.
	 */
	BackupSetListModel(Map<UUID, File> backupSetIdFileMap, Map<String, UUID> backupSetNameIdMap)
	{
		this.backupSetFileIdMap = backupSetIdFileMap;
		this.backupSetNameIdMap = backupSetNameIdMap;
	}

	
	public Iterable<UUID> ids()
	{
		// An unmodifiable view, so callers cannot change the model through it.
		return Collections.unmodifiableSet(backupSetFileIdMap.keySet());
	}

	public boolean containsById(final UUID id)
	{
		return backupSetFileIdMap.containsKey(id);
	}

	public File getFileById(final UUID id)
	{
		final File file = backupSetFileIdMap.get(id);
		Preconditions.checkNotNull(file, "unknown backup set id", id);
		return file;
	}
	
	public Iterable<String> names()
	{
		return Collections.unmodifiableSet(backupSetNameIdMap.keySet());
	}
	
	public boolean containsByName(final String name)
	{
		return backupSetNameIdMap.containsKey(name);
	}

	public UUID getIdByName(final String name)
	{
		final UUID id = backupSetNameIdMap.get(name);
		Preconditions.checkNotNull(id, "unknown backup set name", name);
		return id;
	}
}
