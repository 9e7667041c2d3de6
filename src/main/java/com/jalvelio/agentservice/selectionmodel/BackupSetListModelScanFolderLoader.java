/*
 * Builds a BackupSetListModel by scanning one folder for backup set XML files and reading the guid
 * and name attributes of each file's root element. Files without a guid are skipped. A set whose
 * name or id was already seen is logged and skipped, so each name and each id maps to exactly one
 * file.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupSetListModelScanFolderLoader
{

	private static final Logger log = LoggerFactory.getLogger(BackupSetListModelScanFolderLoader.class);
	
	private final UUID defaultId;
	private final String defaultBackupSetName;
	private final File folder;


	public BackupSetListModelScanFolderLoader(UUID defaultId, String defaultBackupSetName, File folder)
	{
		this.defaultId = defaultId;
		this.defaultBackupSetName = defaultBackupSetName;
		this.folder = folder;
	}

	public BackupSetListModel load()
	{
		Preconditions.checkNotNull(folder, "folder null");
		// Matching ignores case: BackupSet1.XML is accepted, mybackupset.xml is not.
		final File[] backupSetFiles = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name)
			{
				final String lowerCaseName = name.toLowerCase();
				return lowerCaseName.startsWith("backupset") && lowerCaseName.endsWith(".xml");
			}
		});
		
		final Map<UUID,File> backupSetIdFileMap = new HashMap<UUID, File>();
		final Map<String,UUID> backupSetNameIdMap = new HashMap<String, UUID>();
		
		for (final File backupSetFile: backupSetFiles) {
			final Optional<BackupSetInfo> infoOptional = loadBackupSetID(backupSetFile);
			if (infoOptional.isPresent()) {
				final BackupSetInfo backupSetInfo = infoOptional.get();
				// Both checks run before either map is written, so the two maps stay in step; the
				// file listed first wins, so the listing order decides which duplicate is kept.
				if (backupSetNameIdMap.containsKey(backupSetInfo.getName())) {
					log.error("Duplicate backup set found: Name '{}' already exists.", backupSetInfo.getName());
					continue;
				}
				if (backupSetIdFileMap.containsKey(backupSetInfo.getId())) {
					log.error("Duplicate backup set found: Id '{}' already exists.", backupSetInfo.getId().toString());
					continue;
				}
				backupSetIdFileMap.put(backupSetInfo.getId(), backupSetFile);
				backupSetNameIdMap.put(backupSetInfo.getName(), backupSetInfo.getId());
			}
		}
		
		return new BackupSetListModel(backupSetIdFileMap, backupSetNameIdMap);
	}

	private Optional<BackupSetInfo> loadBackupSetID(final File backupSetFile)
	{
		final BackupSetXmlLoader<Optional<BackupSetInfo>> loader = new BackupSetXmlLoader<Optional<BackupSetInfo>>(backupSetFile);
		return loader.load(
			new Function<Element, Optional<BackupSetInfo>>()
			{
				
				@Nullable
				@Override
				public Optional<BackupSetInfo> apply(final @Nullable Element element)
				{
					// A missing root element or guid marks the file as not a backup set instead of
					// raising an error.
					if (element == null) {
						return Optional.absent();
					}
					final String idText = element.attributeValue("guid", "");
					if (Strings.isNullOrEmpty(idText)) {
						return Optional.absent();
					}
					// A guid that is not a valid UUID throws IllegalArgumentException, which
					// aborts the whole load.
					final UUID id = UUID.fromString(idText);
					final String name = element.attributeValue("name", "");
					// Only the default set may leave out its name, and it is then listed under
					// defaultBackupSetName; an unnamed set with any other id throws
					// IllegalStateException.
					if (Strings.isNullOrEmpty(name)) {
						Preconditions.checkState(defaultId.equals(id), "name must be specified for non-default backup set");
						return Optional.of(new BackupSetInfo(defaultId, defaultBackupSetName));
					}
					return Optional.of(new BackupSetInfo(id, name));
				}
			},
			Optional.<BackupSetInfo>absent());
	}


	/**
	 * Immutable pair of the id and name read from one file.
	 */
	private static class BackupSetInfo
	{
		private final UUID id;
		private final String name;
		
		BackupSetInfo(UUID id, String name)
		{
			this.id = id;
			this.name = name;
		}

		UUID getId()
		{
			return id;
		}
		
		String getName()
		{
			return name;
		}
	}
}
