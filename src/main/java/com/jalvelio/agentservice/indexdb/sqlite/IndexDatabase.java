package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backup.tx.ErrorListIteratorI;
import com.jalvelio.agentframework.backup.tx.TxInfoStoreCreateCtx;
import com.jalvelio.agentframework.backup.tx.TxInfoStoreQueryCtx;
import com.jalvelio.agentframework.backup.tx.TxIteratorI;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.brc.HashFileEntryI;
import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.ArchiveDirectoryFormat;
import com.jalvelio.agentframework.index.DatedIndexFileInfo;
import com.jalvelio.agentframework.index.DirectoryIndexEntry;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.FileIndexEntry;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexFile;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.OldBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.OldIndexSource;
import com.jalvelio.agentframework.index.SelectionIndexSource;
import com.jalvelio.agentframework.index.TransformIndexIterator;
import com.jalvelio.agentframework.index.cacheupdate.IndexStateCacheUpdate;
import com.jalvelio.agentframework.index.cnp.IndexStateCnP;
import com.jalvelio.agentframework.index.fileconv.IndexFileI;
import com.jalvelio.agentframework.index.fileconv.IndexFileWriterI;
import com.jalvelio.agentframework.index.fileconv.IndexStateFileConv;
import com.jalvelio.agentframework.index.indexing.BatchSelectionInserter;
import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.index.opened.IdxItVarSelectedFiles;
import com.jalvelio.agentframework.index.opened.IndexStateOpened;
import com.jalvelio.agentframework.index.payloadsize.DirectoryItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeSource;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeSource;
import com.jalvelio.agentframework.index.restore.IndexStateRestore;
import com.jalvelio.agentframework.index.restore.RestoreNodeItem;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.EmptyIndexIterator;
import com.jalvelio.agentframework.index.shared.Fdata;
import com.jalvelio.agentframework.index.shared.IdxItVarBackupset;
import com.jalvelio.agentframework.index.shared.IdxItVarMinimalEntry;
import com.jalvelio.agentframework.index.shared.IndexIteratorI;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.index.shared.IndexStateBase;
import com.jalvelio.agentframework.index.shared.IndexStateNonRestoreShared;
import com.jalvelio.agentframework.index.shared.NameSpace;
import com.jalvelio.agentframework.index.shared.State;
import com.jalvelio.agentframework.index.shared.StateChangeListener;
import com.jalvelio.agentframework.indexing.DatabaseConverter;
import com.jalvelio.agentframework.indexing.PathUtils;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.agentframework.logging.NullLogger;
import com.jalvelio.agentframework.restore.DirectoryId;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.tasks.dto.GetBackupDatesSuccess;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.index.IndexFileInputStream;
import com.jalvelio.agentservice.indexdb.IndexRowEntryIterator;
import com.jalvelio.agentservice.spcomms.SpConnection;
import com.jalvelio.agentservice.spcomms.restore.ArchiveDirectoryRequest;
import com.jalvelio.agentservice.storedbackups.GetBackupDatesTask;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.Entity;
import com.jalvelio.sqlite.Index;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.sqlite.Table;
import com.jalvelio.sqlite.TableSchema;
import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Predicate;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.ProgressImpl;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.type.Cast;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class IndexDatabase implements IndexModel, IndexStateCnP, Sqlite2SelectionIndexingStore, IndexStateOpened,
		IndexStateFileConv, TxInfoStoreCreateCtx, TxInfoStoreQueryCtx, IndexStateRestore, IndexStateNonRestoreShared {

	// BACKUPLIST TABLE
	// name - the name of the file/dir
	// type - type flag for whether the entry is a file (0, 1, 2) or a dir
	// (4) (see IndexRowEntry.java)
	// - 0: uncompressed file
	// - 1: compressed file
	// - 2: uncompressed, encrypted file
	// uncsize - the size of the file when uncompressed
	// compsize - the size of the file when compressed
	// date - the last modified date of the file or dir
	// hash - the secure hash for the file
	// crc - the crc32 for the file
	// extra - extra data, as a hex string, which is dependent on the given OS
	// (see ExtraData.java)
	// namehash - the secure hash for the name of entry
	// dir_id - the id corresponding to the directory in the BACKUPLISTDIRS
	// table in which this entry resides.
	// backupsetlist_mask - the corresponding mask for this entry's backup set
	// id
	// indexedsize - the correctly computed size of this entry
	private static final TableSchema BACKUP_LIST_TABLE_SCHEMA = new TableSchema("backuplist",
			"(name varchar(20), type int, uncsize int,compsize int,date int, hash varchar(64), crc int, extra varchar(10),namehash char(32),oldhash char(64),resultsize int,dir_id int,namehashtype int, hashtype int, oldhashtype int,crc_original int,meta varchar(10), backupsetlist_id int, backupsetlist_mask int, usn INT, frn INT, volume_id integer, indexedsize long, constraint un unique (name,dir_id))");

	// BACKUPLISTDIRS TABLE
	// 3 Columns:
	// 0: dirname - the name of the directory
	// 1: meta - the meta data of the directory
	// 2: volume_id - the ID of the volume that this directory belongs to
	// The ID of the row in the table serves as the dir_id for all related files in
	// BACKUPLIST
	private static final TableSchema BACKUP_LIST_DIRS_TABLE_SCHEMA = new TableSchema("backuplistdirs",
			"(dirname varchar(20) unique, meta varchar(10), volume_id integer)");

	// BACKUPSET TABLE
	// guid - the guid for the corresponding backup set (see
	// BackupSetId/Manager)
	// setname - the name of the backup set
	// active - an indicator of whether this set is active or inactive
	// selected - an indicator of whether this set is selected or not
	// selectionhash - the hash of the selection list for the backup set
	// last_backup_time - millis of the last backup date
	private static final TableSchema BACKUPSET_LIST_TABLE_SCHEMA = new TableSchema("backupsetlist",
			"(guid varchar(35) unique, setname varchar(20), active int, selected int, selectionhash char(32),last_backup_time long)");

	/**
	 * Schema version written into the backup properties by addVersionInfo and setState3;
	 * upgradeIfNeeded compares the stored version against the known older versions to decide
	 * whether to regenerate the database.
	 */
	public final static IndexDbSchemaVersion VERSION = IndexDbSchemaVersion.V7_0_4;

	private final static Logger log4j = Logger.getLogger(IndexDatabase.class);

	/**
	 * Sentinel for newDbActiveBackupSetID meaning the ROWID has not yet been looked up in the
	 * attached new database; it is a value no ROWID lookup returns.
	 */
	private static final int NOT_INITIALIZED = -99999;

	/**
	 * Column list shared by the row-entry queries; the %s slot takes an optional "<expr> || "
	 * prefix from getSelectClause so that the name column comes back as a full path, for example
	 * dirname || name, or as the bare name when no prefix is given.
	 */
	private static final String INDEX_ROW_ENTRY_FIELDS_STR = "type, %s name as name,namehashtype,hashtype,oldhashtype,"
			+ "uncsize,compsize,resultsize,date,hash,crc,extra,bl.meta,namehash,oldhash,frn";

	/**
	 * The only persistent table kept as a field, because backup set queries and setBackupSetData
	 * need its name after construction; the other two tables are reached through persistentTables.
	 */
	private final Table TBL_BackupSetList;

	/**
	 * Cache for getNewDatabaseBackupSetMap, filled on first call and returned unchanged
	 * afterwards.
	 */
	private int[] newDatabaseBackupSetMap = null;
	/**
	 * The three persistent tables, kept together so create, drop and ensurePresent can loop over
	 * them in one place.
	 */
	private final Iterable<Table> persistentTables;
	/**
	 * Secondary indexes on backuplist; rebuildIndexesIfNeeded recreates them when any of them is
	 * missing from an existing database.
	 */
	private final Iterable<Index> persistentIndexes;
	private int newDbActiveBackupSetID = NOT_INITIALIZED;
	/**
	 * Maps every known backup set to its last backup date, absent when no date is known;
	 * deleteCache clears all the dates but keeps the keys, and saveBackupSetInfo may swap a key
	 * for one carrying the row number read back from the database.
	 */
	private Map<BackupSetId, Optional<Date>> backupSetIdMap = new HashMap<>();
	private BackupSetId activeBackupSet;
	/**
	 * Reusable 32-char buffer that addErrorEntry and addTxEntry fill with the hex form of a name
	 * hash before building their insert statements.
	 */
	private final char[] hexHash = new char[32];
	/**
	 * Reusable builder for the long insert statements in addDirEntry and addFileEntry; each of
	 * them resets its length to zero before use, so one statement's text never leaks into the
	 * next.
	 */
	private final StringBuilder sbuf = new StringBuilder();

	/**
	 * Starts as a NullLogger so logging calls work before setLogger supplies a real logger.
	 */
	private com.jalvelio.agentframework.logging.Logger logger = new NullLogger();

	private Progress progress = new ProgressImpl();
	private IndexFileWriterI idxWriter;

	/**
	 * Path of the database file most recently opened or about to be opened; migrateIndexFile,
	 * generateDb and the upgrade path write or reopen this path.
	 */
	String currentDbName;
	private static final Logger appLogger = Logger.getLogger("IndexModel");

	private final ApplicationFiles applicationFiles;

	/**
	 * Current lifecycle state; only setState changes it, and it starts as UNKNOWN until a database
	 * is opened.
	 */
	private State currentState = State.UNKNOWN;

	/**
	 * Listeners notified by setState; a LinkedHashSet keeps registration order and ignores
	 * duplicate registrations, and all access to it is synchronized on the set itself.
	 */
	private final Collection<StateChangeListener> stateChangeListeners = new LinkedHashSet<>();

	/**
	 * Predicates over property names; setState2 copies a DEFAULT-namespace property into the NEW
	 * namespace when any predicate accepts its name.
	 */
	private final List<Predicate<String>> propertyCopyConditions = new ArrayList<>();

	/**
	 * Volume id used by the selection view; the view reads it through a supplier, so a later
	 * setActiveVolumeId call is seen by the view without rebuilding it.
	 */
	private int activeVolumeId = 0;
	/**
	 * Cached result of Manager.hasMultipleBackupSets; null means not yet asked, and shutdown
	 * resets it to null so the next use asks again.
	 */
	private Boolean hasMultipleBackupSets;
	private final Sqlite2SelectionView selectionView;
	private final Sqlite2BackupPropertiesView backupPropertiesView;
	private final DecoupledStreamProvider decoupledStreamProvider;
	private final IndexDatabaseSettings indexDatabaseSettings;
	private final String pragmas;
	Database db;

	/**
	 * @param applicationFiles        application files
	 * @param decoupledStreamProvider decoupled stream provider
	 * @param databaseSettings        index database settings
	 */
	public IndexDatabase(ApplicationFiles applicationFiles, DecoupledStreamProvider decoupledStreamProvider,
			IndexDatabaseSettings databaseSettings) {
		// Delegates with a new Database instance; the package-private constructor below accepts
		// the Database to use instead.
		this(applicationFiles, decoupledStreamProvider, databaseSettings, new Database());
	}

	/**
	 * Builds the table and index objects without touching any file; nothing is created on disk
	 * until one of the open methods runs. It also creates the backup directory when missing and
	 * points SQLite temporary files at it through a static setting on Database.
	 */
	IndexDatabase(ApplicationFiles applicationFiles, DecoupledStreamProvider decoupledStreamProvider,
			IndexDatabaseSettings databaseSettings, Database db) {
		this.applicationFiles = applicationFiles;
		this.decoupledStreamProvider = decoupledStreamProvider;

		this.pragmas = databaseSettings.getPragmas();

		this.indexDatabaseSettings = databaseSettings;
		this.db = db;

		currentDbName = applicationFiles.getFileName(AppFile.OLD_INDEX_DATABASE);

		final Table TBL_BackupList = new Table(db, BACKUP_LIST_TABLE_SCHEMA);
		final Table TBL_BackupListDirs = new Table(db, BACKUP_LIST_DIRS_TABLE_SCHEMA);
		TBL_BackupSetList = new Table(db, BACKUPSET_LIST_TABLE_SCHEMA);

		persistentTables = Arrays.asList(TBL_BackupList, TBL_BackupListDirs, TBL_BackupSetList);

		persistentIndexes = Arrays.asList(
				TBL_BackupList.createIndexObject("bdir_idx", "dir_id"),
				TBL_BackupList.createIndexObject("nameidx", "name"),
				TBL_BackupList.createIndexObject("setmaskidx", "backupsetlist_mask"),
				TBL_BackupList.createIndexObject("namehashidx", "namehash"));

		// The supplier defers reading activeVolumeId until the view asks, so the view always sees
		// the latest value set by setActiveVolumeId.
		selectionView = new Sqlite2SelectionView(db, new Supplier<Integer>() {
			@Override
			public Integer get() {
				return getActiveVolumeId();
			}
		});
		backupPropertiesView = new Sqlite2BackupPropertiesView(db);
		File tempDir = applicationFiles.getFile(AppFile.BACKUP_DIR);
		// A failed mkdirs is only logged; the temp directory is still passed to Database even if
		// it could not be created.
		if (!tempDir.exists()) {
			if (!tempDir.mkdirs()) {
				log4j.debug("Failed to create backup directory.");
			}
		}

		Database.setTempDir(tempDir.getAbsolutePath());
	}

	/**
	 * Cache-update operations get a separate wrapper object around this instance; every other
	 * requested state interface is served by this object itself, and Class.cast throws
	 * ClassCastException if the class does not implement it.
	 */
	@Override
	public <T extends IndexStateBase> T queryStateOperations(Class<T> query) {
		if (query == IndexStateCacheUpdate.class) {
			return query.cast(new IndexDatabaseCacheOperations(this));
		}

		return query.cast(this);
	}

	/**
	 * Opens an existing file and upgrades its schema when needed, or creates a new database with
	 * all tables when the file does not exist; either way the state becomes OPEN.
	 */
	@Override
	public void open(String dbName) throws SQLiteException {
		currentDbName = dbName;
		File dbFile = new File(dbName);
		if (!dbFile.exists()) {
			openNew(dbName);
		} else {
			db.open(dbName);
			upgradeIfNeeded();
			setState(State.OPEN);
		}
	}

	/**
	 * Creates missing parent directories, opens the file and builds every table, index and version
	 * entry; a failed mkdirs is only logged, so the following open reports the real error.
	 */
	public void openNew(String dbName) throws SQLiteException {
		currentDbName = dbName;
		File dbFile = new File(dbName);
		if (!dbFile.getParentFile().exists()) {
			if (!dbFile.getParentFile().mkdirs()) {
				log4j.debug("Failed to create missing parent folder for database '" + dbName + "'.");
			}
		}
		db.open(dbName);
		initNew();
		setState(State.OPEN);
	}

	private void initNew() throws SQLiteException {
		backupPropertiesView.createTables();
		createPersistentTables();
		createPersistentIndexes();
		addVersionInfo();

		applyPragmas();
	}

	/**
	 * Opens the new index database without creating any tables; createNewBackupList and setState3
	 * build what they need after calling this.
	 */
	@Override
	public void openNewIndex() throws SQLiteException {
		currentDbName = applicationFiles.getFileName(AppFile.NEW_INDEX_DATABASE);
		db.open(applicationFiles.getFileName(AppFile.NEW_INDEX_DATABASE));
		applyPragmas();
		setState(State.OPEN);
	}

	/**
	 * Three cases: no database but a legacy index file, which regenerates the database from that
	 * index; no database and no index, which creates an empty one; or an existing database, which
	 * is opened, upgraded if needed and, unless the upgrade produced an empty database, checked
	 * for missing indexes.
	 */
	@Override
	public void openOldIndex() throws SQLiteException {
		log4j.debug("Opening old index file.");
		String fileName = applicationFiles.getFileName(AppFile.OLD_INDEX_DATABASE);
		currentDbName = fileName;
		boolean databaseExists = new File(fileName).exists();

		if (!databaseExists) {
			if (applicationFiles.getFile(AppFile.OLD_INDEX).exists()) {
				log4j.info("Old index database not found, migrating index if possible, otherwise create an empty database.");
				generateDatabaseUsingIndexAndOpen();
				addVersionInfo();
				return;
			}
			log4j.info("Old index database not found, creating an empty database.");
			openNew(fileName);
			return;
		} else {
			log4j.debug("Old index database found, opening it.");
		}

		db.open(fileName);
		applyPragmas();
		// upgradeIfNeeded returns true only when regeneration produced an empty database, in which
		// case initNew already created every index and the rebuild check is skipped.
		boolean empty = upgradeIfNeeded();

		if (!empty) {
			log4j.debug("Check to rebuild indexes for non-empty database.");
			rebuildIndexesIfNeeded();
		}

		setState(State.OPEN);
	}

	/**
	 * If any persistent index is missing, creates all missing ones and clears the
	 * schema.droppedHashIdx property when it is "true". Every failure, including a wrapped
	 * SQLiteException from the index check, is logged and swallowed, so opening continues without
	 * the indexes.
	 */
	private void rebuildIndexesIfNeeded() {
		try {
			if (!Iterables.all(persistentIndexes, new com.google.common.base.Predicate<Index>() {
				@Override
				public boolean apply(Index index) {
					try {
						return index.exists();
					} catch (SQLiteException ex) {
						// The Guava predicate cannot throw a checked exception, so the
						// SQLiteException is wrapped and surfaces in the outer catch.
						throw new RuntimeSQLiteException(ex);
					}
				}
			})) {
				String s = Shortcuts.$L("Building_Backup_Database_Indexes");
				logger.prlog(s);
				logger.logInfo(s);
				appLogger.info(s);

				createPersistentIndexes();

				String schemaDropped = getBackupProperty("schema.droppedHashIdx", NameSpace.DEFAULT);
				if ("true".equals(schemaDropped)) {
					removeBackupProperty("schema.droppedHashIdx", NameSpace.DEFAULT);
				}
			}
		} catch (Exception e) {
			appLogger.error("Error with index rebuiding: " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes any existing file first so openNew always starts from an empty schema; a failed
	 * delete, including when the file does not exist, is only logged.
	 */
	public void createAndOpenForImport(String databaseFilename) throws SQLiteException {
		File dbFile = new File(databaseFilename);
		if (!dbFile.delete()) {
			log4j.debug("Failed to delete database file '" + databaseFilename + "'.");
		}
		openNew(databaseFilename);
	}

	@Override
	public void setActiveVolumeId(int activeVolumeId) {
		this.activeVolumeId = activeVolumeId;
	}

	/**
	 * Maps a drive letter to a number starting at 1, using only the first character after
	 * upper-casing: "c:\\data" gives 'C' - 'A' + 1 = 3. An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	@Override
	public int volume2VolumeId(String volume) {
		char v = volume.toUpperCase().charAt(0);
		return v - 'A' + 1;
	}

	public int getActiveVolumeId() {
		return activeVolumeId;
	}

	/**
	 * Adds a directory to the attached new database in two rows: its path in backuplistdirs and
	 * its own data as a type 4 backuplist row with an empty name, which other queries find through
	 * name = ''. Returns the directory's ROWID, which callers pass as dir_id for the files inside
	 * it; the entry is also written to idxWriter, which must have been set beforehand.
	 */
	@Override
	public int addDirEntry(IndexRowEntryI entry) throws SQLiteException, IOException {
		// directory's own data
		if (entry.getType() != 4) {
			throw new SQLiteException("entry must be a directory entry");
		}

		// Directory names are stored with a trailing separator so that dirname || name forms a
		// full path and prefix LIKE queries match only paths inside the directory.
		sbuf.setLength(0);
		String dirname = entry.getName();
		if (dirname.charAt(dirname.length() - 1) != File.separatorChar) {
			dirname += File.separatorChar;
		}
		dirname = PathUtils.encodeString(dirname);

		String metaHexOrNull;
		if (entry.getMeta().isPresent()) {
			metaHexOrNull = "'" + HexConvert.binToHex(entry.getMeta().getData()) + "'";
		} else {
			metaHexOrNull = "NULL";
		}

		// The volume id comes from the first character of the encoded directory name, so it
		// assumes a path that starts with a drive letter.
		int volId = volume2VolumeId(dirname);
		sbuf.append("insert into newdatabase.backuplistdirs values('").append(dirname).append("',")
		.append(metaHexOrNull).append(',').append(volId).append(")");
		String dirInsSql = sbuf.toString();

		// -1 marks that the ROWID has not been found yet; it is replaced either by the lookup
		// after a failed insert or by lastROWID after a successful one.
		int dir_id = -1;
		try {
			db.execRow(dirInsSql);
		} catch (RuntimeException | SQLiteException e) {
			appLogger.error("Sql Error:\n\nEntry: " + entry.toString() + "\n\nSQL: " + dirInsSql);
			// dirname is unique, so a failed insert usually means the directory already exists;
			// the retry with "insert or ignore" adds nothing in that case, and the ROWID of the
			// existing row is looked up by name.
			db.execRow(dirInsSql.replace("insert into", "insert or ignore into"));
			String[] dirRow = db.execRow("select ROWID from newdatabase.backuplistdirs where dirname='" + dirname + "'");
			if (dirRow != null && dirRow.length != 0) {
				dir_id = Integer.parseInt(dirRow[0]);
			}

		}
		// lastROWID must be read here, before the backuplist insert below, which would otherwise
		// replace the last inserted ROWID.
		if (dir_id == -1) {
			dir_id = db.lastROWID();
		}

		sbuf.setLength(0);
		// The directory's own row has an empty name, so with the unique (name, dir_id) constraint
		// there is at most one such row per directory.
		sbuf.append(
				"insert into newdatabase.backuplist (name,type,namehashtype,hashtype,oldhashtype, uncsize,compsize,resultsize,date,hash,crc,crc_original,dir_id,backupsetlist_id, backupsetlist_mask,extra,meta,namehash,oldhash, usn, frn, volume_id, indexedsize) values('',");
		sbuf.append(entry.getType()).append(",");
		sbuf.append(entry.getNameHashType()).append(",");
		sbuf.append(entry.getHashType()).append(",");
		sbuf.append(entry.getOldHashType()).append(",");
		// Only file types 0, 1 and 2 carry payload sizes; a directory row always gets zero for all
		// three size columns.
		if (entry.getType() == 1 || entry.getType() == 0
				|| entry.getType() == 2) {
			sbuf.append(entry.getUncompressedPayloadSize()).append(",");
			sbuf.append(entry.getCompressedPayloadSize()).append(",");
			sbuf.append(entry.getResultSize()).append(",");
		} else {
			sbuf.append(0).append(",");
			sbuf.append(0).append(",");
			sbuf.append(0).append(",");
		}
		// Dates are stored in whole seconds; 1500000123456 ms becomes 1500000123, and readers
		// multiply by 1000 again, so sub-second precision is lost.
		sbuf.append(entry.getDate() / 1000).append(",'");
		sbuf.append(HexConvert.binToHex(entry.getDataHash())).append("',");
		sbuf.append(entry.getCRC()).append(",");
		sbuf.append(entry.getOriginalCRC()).append(",");
		sbuf.append(dir_id).append(",");

		// backupsetlist_id
		sbuf.append(1).append(",");
		// backupsetlist_id is always 1; the set that owns the row is identified by the mask from
		// the entry's BackupSetKey.
		sbuf.append(entry.getBackupSetKey().getMask());
		// end backupsetlist_id
		if (entry.getExtra().isPresent()) {
			sbuf.append(",'").append(HexConvert.binToHex(entry.getExtra().getData())).append("',");
		} else {
			sbuf.append(",NULL,");
		}
		sbuf.append(metaHexOrNull).append(",'");
		sbuf.append(HexConvert.binToHex(entry.getNameHash())).append("',");
		if (entry.getOldHash() != null) {
			sbuf.append("'").append(HexConvert.binToHex(entry.getOldHash())).append("'");
		} else {
			sbuf.append("NULL");
		}
		sbuf.append(',');

		// usn
		long l = entry.getUsn();
		// A usn or frn of 0 is stored as NULL, and readers such as getOldEntry and
		// getBackupListEntriesForVolume turn NULL back into 0.
		if (l != 0) {
			sbuf.append(l);
		} else {
			sbuf.append("NULL");
		}
		l = entry.getFrn();
		sbuf.append(',');
		if (l != 0) {
			sbuf.append(l).append(',');
		} else {
			sbuf.append("NULL,");
		}
		sbuf.append(volId).append(',');

		if (entry.getType() == 1 || entry.getType() == 0
				|| entry.getType() == 2) {
			try {
				sbuf.append(entry.getIndexedSize());
			} catch (Exception e) {
				log4j.error("Error appending index size", e);
				log4j.error(entry.toString());
				throw e;
			}
		} else {
			sbuf.append(0);
		}

		sbuf.append(')');
		String sql = sbuf.toString();

		try {
			db.execRow(sql);
		} catch (RuntimeException | SQLiteException e) {
			appLogger.error("Sql Error During addDirEntry:\n\nEntry: " + entry.toString() + "\n\nSQL: " + sql);
			// The retry with "insert or ignore" keeps an existing row for the same (name, dir_id)
			// instead of failing the whole backup.
			db.execRow(sql.replace("insert into", "insert or ignore into"));

		}

		// Runs only after the database write, and even when the retry ignored the row, so the
		// index file receives every entry passed in.
		idxWriter.writeEntry(entry);

		return dir_id;
	}

	/**
	 * Records a failed item by its name hash; the errorlist table exists only between setState3
	 * and setState4, which drops it.
	 */
	@Override
	public void addErrorEntry(HashFileEntryI entry) throws IndexException {
		HexConvert.BinToHex(entry.getNameHash(), hexHash);
		db.execRow("insert into errorlist values ('" + new String(hexHash) + "')");
	}

	/**
	 * Adds a file row to the attached new database under the given directory id. Only the last
	 * path component is stored as name, while the volume id is taken from the full path's first
	 * character, so "C:\\a\\b.txt" stores name "b.txt" with volume 3.
	 */
	@Override
	public void addFileEntry(IndexRowEntryI entry, String dir_id) throws SQLiteException, IOException {

		if (log4j.isTraceEnabled()) {
			log4j.trace("add entry to index db: name = " + entry.getName() + ", type = " + entry.getType()
					+ ", name hash = " + entry.getNameHashAsHex() + ", data hash = " + entry.getHashAsHex());
		}

		// Directories must go through addDirEntry, which also creates the backuplistdirs row that
		// the file's dir_id points to.
		if (entry.getType() == 4) {
			throw new SQLiteException("entry cannot be a directory entry");
		}
		sbuf.setLength(0);
		sbuf.append(
				"insert into newdatabase.backuplist (name,type,namehashtype,hashtype,oldhashtype, uncsize,compsize,resultsize,date,hash,crc,dir_id,backupsetlist_id, backupsetlist_mask,extra,meta,namehash,oldhash, usn, frn, volume_id, indexedsize) values('");
		String fullPath = entry.getName();
		sbuf.append(PathUtils.encodeString(Fdata.getFileName(fullPath))).append("',");
		sbuf.append(entry.getType()).append(",");
		sbuf.append(entry.getNameHashType()).append(",");
		sbuf.append(entry.getHashType()).append(",");
		sbuf.append(entry.getOldHashType()).append(",");
		if (entry.getType() == 0 || entry.getType() == 1
				|| entry.getType() == 2) {
			sbuf.append(entry.getUncompressedPayloadSize()).append(",");
			sbuf.append(entry.getCompressedPayloadSize()).append(",");
			sbuf.append(entry.getResultSize()).append(",");
		} else {
			sbuf.append(0).append(",");
			sbuf.append(0).append(",");
			sbuf.append(0).append(",");
		}
		// Seconds, as in addDirEntry; the file insert has no crc_original column, so that column
		// stays NULL for files.
		sbuf.append(entry.getDate() / 1000).append(",'");
		sbuf.append(HexConvert.binToHex(entry.getDataHash())).append("',");
		sbuf.append(entry.getCRC());
		sbuf.append(",").append(dir_id);
		// backupsetlist_id
		sbuf.append(",").append(1);
		sbuf.append(",").append(entry.getBackupSetKey().getMask());
		// end backupsetlist_id
		if (entry.getExtra().isPresent()) {
			sbuf.append(",'").append(HexConvert.binToHex(entry.getExtra().getData())).append("'");
		} else {
			sbuf.append(",NULL");
		}
		if (entry.getMeta().isPresent()) {
			sbuf.append(",'").append(HexConvert.binToHex(entry.getMeta().getData())).append("','");
		} else {
			sbuf.append(",NULL,'");
		}
		sbuf.append(HexConvert.binToHex(entry.getNameHash())).append("',");
		if (entry.getOldHash() != null) {
			sbuf.append("'").append(HexConvert.binToHex(entry.getOldHash())).append("'");
		} else {
			sbuf.append("NULL");
		}
		sbuf.append(',');
		// usn
		long l = entry.getUsn();
		if (l != 0) {
			sbuf.append(l);
		} else {
			sbuf.append("NULL");
		}
		l = entry.getFrn();
		sbuf.append(',');
		if (l != 0) {
			sbuf.append(l).append(',');
		} else {
			sbuf.append("NULL,");
		}
		sbuf.append(volume2VolumeId(fullPath)).append(',');

		if (entry.getType() == 0 || entry.getType() == 1
				|| entry.getType() == 2) {

			try {
				sbuf.append(entry.getIndexedSize());
			} catch (Exception e) {
				log4j.error("Error appending index size", e);
				log4j.error(entry.toString());
				throw e;
			}
		} else {
			sbuf.append(0);
		}

		sbuf.append(')');

		String sql = sbuf.toString();

		try {
			db.execRow(sql);
		} catch (RuntimeException | SQLiteException e) {
			appLogger
			.error("Sql Error (AddFileEntry):\nDir Id: " + dir_id + "\nEntry: " + entry.toString() + "\nSQL: " + sql, e);
			db.execRow(sql.replace("insert into", "insert or ignore into"));

		}
		// Written after the insert for the same reason as in addDirEntry, including when a
		// duplicate row was ignored.
		idxWriter.writeEntry(entry);
	}

	/**
	 * Null listeners are ignored; adding a listener already present has no effect because the set
	 * keeps one copy.
	 */
	public void addStateChangeListener(StateChangeListener listener) {
		if (listener != null) {
			synchronized (stateChangeListeners) {
				stateChangeListeners.add(listener);
			}
		}
	}

	/**
	 * Stores the entry's name hash with its position and size; calcTxSize sums the size column and
	 * getTxList reads all three back.
	 */
	@Override
	public void addTxEntry(HashFileEntryI entry) throws IndexException {
		HexConvert.BinToHex(entry.getNameHash(), hexHash);
		db.execRow("insert into txlist values ('" + new String(hexHash) + "'," + entry.getPos() + "," + entry.getSize()
				+ ")");
	}

	/**
	 * Paired with endTransaction, which sends "end"; the two strings are passed to SQLite as-is.
	 */
	@Override
	public void beginTransaction() throws SQLiteException {
		log4j.debug("Index database: begin transaction.");
		db.execRow("begin");
	}

	/**
	 * The selection methods below only delegate to selectionView; the selection tables they use
	 * exist after setState1 creates them, and setState0 drops them again.
	 */
	@Override
	public int addSelectionLocation(String path, long lastModified, byte[] metaData, byte[] extraData)
			throws SQLiteException {
		return selectionView.addSelectionNode(path, lastModified, metaData, extraData);
	}

	@Override
	public void addSelectionLink(int dir_id, String resName, InclusionAuthority byWho, InclusionMethod method,
			String target, byte[] extraData) throws IndexException {
		selectionView.addSelectionLink(dir_id, resName, byWho, method, target, extraData);
	}

	@Override
	public void addSelectionResource(int dir_id, String resName, long lastModifiedSeconds, long sizeBytes,
			InclusionAuthority byWho, InclusionMethod method, byte[] metaData, byte[] extraData)
			throws IndexException {
		selectionView.addSelectionItem(dir_id, resName, lastModifiedSeconds, sizeBytes, byWho, method, metaData,
				extraData);
	}

	public SelectionStats calcSelectionStats(String path) throws IndexException {
		return selectionView.calcSelectionStats(path);
	}

	@Override
	public void createProcessingIndexes() throws SQLiteException {
		selectionView.createIndexes();
	}

	@Override
	public BatchSelectionInserter getBatchSelectionInserter() {
		return selectionView.getBatchSelectionInserter();
	}

	public Iterator<IdxItVarSelectedFiles> getSelectedFiles() throws IndexException {
		return selectionView.getSelectedFiles();
	}

	public int querySelectionDir(String dirName) throws SQLiteException {
		return selectionView.querySelectionDir(dirName);
	}

	public int querySelectionFile(String fileName, int dir_id) throws SQLiteException {
		return selectionView.querySelectionFile(fileName, dir_id);
	}

	@Override
	public void removedSelectedPath(String fullPath, boolean isDir) throws SQLiteException {
		selectionView.removedSelectedPath(fullPath, isDir);
	}

	@Override
	public SelectionStats removeSelectedSubtree(String subTreeRootFullPath) throws SQLiteException {
		return selectionView.removeSelectedSubtree(subTreeRootFullPath);
	}

	/**
	 * Both new-index sources read from this database's selection tables through the shared
	 * selectionView.
	 */
	public SelectionIndexSource getSelectionIndexSource() {
		return new Sqlite2NewIndexSource(this, selectionView);
	}

	@Override
	public NewItemSizeSource getNewItemSizeSource() {
		return new Sqlite2NewItemSizeSource(selectionView);
	}

	private void createPersistentTables() throws SQLiteException {
		createEntities(persistentTables);
	}

	private void dropPersistentTables() throws SQLiteException {
		dropEntities(persistentTables);
	}

	private void createPersistentIndexes() throws SQLiteException {
		createEntities(persistentIndexes);
	}

	private void dropPersistentIndexes() throws SQLiteException {
		dropEntities(persistentIndexes);
	}

	/**
	 * Creates only entities that do not exist yet, so it can run on a partly built database
	 * without failing on existing tables or indexes.
	 */
	private void createEntities(Iterable<? extends Entity> entities) throws SQLiteException {
		for (Entity entity : entities) {
			if (!entity.exists()) {
				entity.create();
			}
		}
	}

	/**
	 * Drops only entities that exist, so it works on an empty database too.
	 */
	private void dropEntities(Iterable<? extends Entity> entities) throws SQLiteException {
		for (Entity entity : entities) {
			if (entity.exists()) {
				entity.drop();
			}
		}
	}

	/**
	 * Deletes the local index files and the old index database if present; failed deletes are only
	 * logged. The backup sets remain known, but their last backup dates are cleared.
	 */
	@Override
	public void deleteCache() throws IndexException {
		File lcopy = applicationFiles.getFile(AppFile.LAST_BACKUP_IDX);
		if (lcopy.exists()) {
			if (!lcopy.delete()) {
				log4j.debug("Failed to delete '" + AppFile.LAST_BACKUP_IDX.getFilename() + "'.");
			}
		}
		lcopy = applicationFiles.getFile(AppFile.OLD_INDEX);
		if (lcopy.exists()) {
			if (!lcopy.delete()) {
				log4j.debug("Failed to delete '" + AppFile.OLD_INDEX.getFilename() + "'.");
			}
		}
		lcopy = applicationFiles.getFile(AppFile.OLD_INDEX_DATABASE);
		if (lcopy.exists()) {
			if (!lcopy.delete()) {
				log4j.debug("Failed to delete '" + AppFile.OLD_INDEX_DATABASE.getFilename() + "'.");
			}
		}
		lcopy = applicationFiles.getFile(AppFile.PATCHED_INDEX);
		if (lcopy.exists()) {
			if (!lcopy.delete()) {
				log4j.debug("Failed to delete '" + AppFile.PATCHED_INDEX.getFilename() + "'.");
			}
		}

		// put on existing keys does not change the key set, so updating the map while looping over
		// its keys does not break the iteration.
		for (BackupSetId backupSetId : backupSetIdMap.keySet()) {
			backupSetIdMap.put(backupSetId, Optional.<Date>absent());
		}
	}

	/**
	 * Returns the name column of the first row with that name hash in the old database, which is
	 * the bare name, not a full path; null when no row matches.
	 */
	@Override
	public String getFileByNameHash(String hash) throws SQLiteException {
		String[] row = db.execRow("select name from backuplist where namehash='" + Database.encodeString(hash) + "'");
		if (row == null) {
			return null;
		}
		return row[0];
	}

	/**
	 * Joins the row to its directory to return dirname || name, the full path; null when no row
	 * matches.
	 */
	public String getFileFullPathByNameHash(String hash) throws SQLiteException {
		String[] row = db.execRow(
				"select dirname || name from backuplist bl,backuplistdirs bd " + "where bl.namehash='"
				+ Database.encodeString(hash) + "' AND bl.dir_id=bd.ROWID");
		if (row == null) {
			return null;
		}
		return row[0];
	}

	/**
	 * Deletes every row with the name hash from the currently opened database's backuplist;
	 * matching rows in other tables are not touched.
	 */
	@Override
	public void deleteFromBackupList(String hash) throws SQLiteException {
		db.execRow("delete from backuplist where namehash = '" + Database.encodeString(hash) + "'");
	}

	@Override
	public void endTransaction() throws SQLiteException {
		log4j.debug("Index database: end transaction - started");
		db.execRow("end");
		log4j.debug("Index database: end transaction - complete");
	}

	/**
	 * Loads the backup set information lazily when the map is empty or no active set is known. A
	 * load failure is only logged, and the default backup set is returned whenever no active set
	 * could be found.
	 */
	@Override
	public BackupSetId getActiveBackupSet() {
		if (backupSetIdMap.size() == 0 || activeBackupSet == null) {
			try {
				loadBackupSetInfo();
			} catch (IndexException e) {
				Logger.getLogger(IndexDatabase.class).error(e.getMessage(), e);
			}
		}

		return activeBackupSet != null ? activeBackupSet : BackupSetIdUtils.getDefaultInstance();
	}

	/**
	 * Unlike getActiveBackupSet this never loads or falls back, so it throws IllegalStateException
	 * until an active set has been set or loaded.
	 */
	public int getActiveBackupSetIndex() {
		Preconditions.checkState(activeBackupSet != null,
				"active backup set index is not initialized - setState0() or setState1() must be called first");
		return activeBackupSet.getNumber();
	}

	/**
	 * Returns the path of the archive database for the given time.
	 *
	 * @param applicationFiles application files
	 * @param time             archive time
	 * @return File path suitable for both SQLite and Java's File class.
	 */
	public static String getArchiveName(ApplicationFiles applicationFiles, long time) {
		// Archive databases are named by time in the DB directory, so time 1234 gives
		// "<DB_DIR>/1234.db".
		File dbFile = new File(applicationFiles.getFile(AppFile.DB_DIR), time + ".db");
		return dbFile.getAbsolutePath();
	}

	/**
	 * Lists every file and directory row whose full path starts with the volume prefix, ordered by
	 * frn, optionally only rows of the active backup set. The returned iterator must be closed to
	 * close the underlying statement.
	 */
	public IndexIteratorI<IdxItVarMinimalEntry> getBackupListEntriesForVolume(String volume, boolean activeSetOnly)
			throws SQLiteException {
		String s = "";
		if (activeSetOnly) {
			Long mask = getBackupSetRowMask(getActiveBackupSet());
			// A null mask means only one backup set exists, so no mask condition is added and all
			// rows match.
			if (mask != null) {
				s = "(backupsetlist_mask & " + mask + ") != 0 and";
			}
		}
		// Keeps only the first two characters, the drive letter and colon: "C:\\Users" becomes
		// "C:", matched as the LIKE prefix 'C:%'. A shorter string throws
		// StringIndexOutOfBoundsException.
		volume = volume.substring(0, 2);

		String query = "select type, dirname || name as path,uncsize,resultsize,date,frn from backuplist bl, backuplistdirs bd "
				+ String.format("where dir_id = bd.ROWID and %s dirname like '%s%%' order by frn", s,
						Database.encodeString(volume));
		final IndexIterator<String[]> originalIt = db.execStep(query);
		return makeIndexIterator(
				Itq.from(originalIt).select(new Transform<String[], IdxItVarMinimalEntry>() {
					@Override
					public IdxItVarMinimalEntry transform(String[] input) {
						int idx = 0;
						final int type = Integer.parseInt(input[idx++]);
						final String path = input[idx++];
						final String uncSize = input[idx++];
						final String resultSize = input[idx++];
						final String date = input[idx++];
						// frn is NULL when it was stored as 0 by the add methods, so NULL reads
						// back as 0.
						final long frn = input[idx] != null ? Long.parseLong(input[idx]) : 0L;
						return new IdxItVarMinimalEntry() {

							public String getDate() {
								return date;
							}

							// Type 1 rows report the resultsize column and all other types the
							// uncompressed size, matching the choice made in calcBackupListSize.
							public String getFileSize() {
								if (type == 1) {
									// compressed file size
									return resultSize;
								}
								// uncompressed size for all other types
								return uncSize;
							}

							public long getFrn() {
								return frn;
							}

							public String getFullPath() {
								return path;
							}

							public boolean isDir() {
								return type == 4;
							}
						};
					}
				}).iterator(), new IteratorCloseMethod() {

					@Override
					public void close() throws IndexException {
						originalIt.close();
					}
				});
	}

	/**
	 * Returns full row entries whose directory path starts with locationPath, sorted by directory
	 * and then name; the name column comes back as dirname || name. The iterator must be closed to
	 * release the statement.
	 */
	@SuppressWarnings("unused")
	public IndexIteratorI<IndexRowEntryI> getBackupListEntriesUnder(String locationPath, boolean includeDirs)
			throws SQLiteException {
		final String query = getSelectClause("dirname") + "from backuplist bl, backuplistdirs bd "
				+ String.format("where dir_id = bd.ROWID and dirname like '%s%%' order by bd.dirname,bl.name",
						Database.encodeString(locationPath));
		final IndexIterator4DB2 originalIt = new IndexIterator4DB2(db, query);
		return makeIndexIterator(Itq.from(originalIt).cast(IndexRowEntryI.class).iterator(),
				new IteratorCloseMethod() {

			@Override
			public void close() throws IndexException {
				originalIt.close();
			}
		});
	}

	/**
	 * Counts every row that is not a directory (type 4), across all backup sets.
	 */
	@Override
	public int getBackupListFileCount() throws SQLiteException {
		return Integer.parseInt(db.execRow("select count(*) from backuplist where type != '4'")[0]);
	}

	/**
	 * Sorting the keys of the hash map gives callers the same order every time.
	 */
	@Override
	public BackupSetId[] getBackupSetList() {
		// sorted to give a stable order
		BackupSetId[] backupSets = backupSetIdMap.keySet().toArray(new BackupSetId[backupSetIdMap.size()]);
		Arrays.sort(backupSets);
		return backupSets;
	}

	/**
	 * Reads guid, name and selection hash of every backup set row; the anonymous entries keep a
	 * reference to the row array they were built from.
	 */
	@Override
	public IndexIteratorI<IdxItVarBackupset> getBackupSetRows() throws IndexException {
		final IndexIterator<String[]> originalIt = db
				.execStep(String.format("select guid, setname, selectionhash from %s", TBL_BackupSetList.getName()));
		Iterator<IdxItVarBackupset> it = Itq.from(originalIt).select(new Transform<String[], IdxItVarBackupset>() {
			@Override
			public IdxItVarBackupset transform(String[] input) {
				final String[] data = input;
				return new IdxItVarBackupset() {
					@Override
					public String getGuid() {
						return data[0];
					}

					public String getName() {
						return data[1];
					}

					@Override
					public String getSelectionHash() {
						return data[2];
					}

					@Override
					public String toString() {
						return String.format("Name: %s\nGuid:%s\nHash:%s\n", getName(), getGuid(), getSelectionHash());
					}
				};
			}
		}).iterator();

		return makeIndexIterator(it, new IteratorCloseMethod() {

			@Override
			public void close() throws IndexException {
				originalIt.close();
			}
		});
	}

	/**
	 * Deletes a backup set and its data: file rows whose mask equals the set's bit, directories no
	 * file row refers to any more, and finally the set's own row. Failures are logged and
	 * swallowed.
	 */
	private void deleteBackupSet(String backupSetGUID) {
		try {
			// The set's bit is its ROWID minus one, so ROWID 3 gives 1 << 2 = 4.
			long mask = 1 << (getBackupSetRowID(backupSetGUID) - 1);
			final String deleteFiles = "delete from backuplist where backupsetlist_mask = " + mask;
			// Runs after the file delete so that directories emptied by it are removed in the same
			// call.
			final String deleteDirs = "delete from backuplistdirs where ROWID not in (select dir_id from backuplist)";
			db.exec(deleteFiles);
			db.exec(deleteDirs);
			db.execRow("delete from backupsetlist where guid = '" + backupSetGUID + "'");

		} catch (SQLiteException e) {
			logger.logError("Could not delete files belonging to backup set", e);
		}
	}

	/**
	 * SQLite's total() always yields a floating-point value such as "1234.0", which
	 * guardLongParsing cuts down to the integer part before parsing.
	 */
	@Override
	public long calcTxSize() throws SQLiteException {
		String[] row = db.execRow("select total(size) from txlist");
		return guardLongParsing(row[0]);
	}

	@Override
	public ErrorListIteratorI getErrorListIterator() throws IndexException {
		return new ErrorListIterator4DB(db, "select hash from errorlist");
	}

	/**
	 * Without a backup set no mask filter is applied, so all rows of the new database are
	 * returned, ordered by name.
	 */
	@Override
	public IndexRowEntryIterator getFilesFromNewDb() throws SQLiteException {
		return getFilesFromNewDb(null);
	}

	/**
	 * Reads rows of the attached new database joined to their directories; a non-null set still
	 * yields no filter when only one backup set exists, because the mask is then null.
	 */
	private IndexRowEntryIterator getFilesFromNewDb(BackupSetId backupSet) throws SQLiteException {
		Long mask = backupSet != null ? getBackupSetRowMask(backupSet) : null;
		if (mask == null) {
			return new IndexIterator4DB2(db,
					getSelectClause("dirname")
					+ " from newdatabase.backuplist bl, newdatabase.backuplistdirs bd where dir_id = bd.ROWID order by name");
		}
		return new IndexIterator4DB2(db,
				getSelectClause("dirname")
				+ " from newdatabase.backuplist bl, newdatabase.backuplistdirs bd where (backupsetlist_mask & "
				+ mask + ") != 0 and dir_id = bd.ROWID order by name");

	}

	/**
	 * Reads one directory's rows from the old database, optionally excluding directory rows;
	 * dirname is inlined as a quoted literal so each name comes back prefixed with it. A null
	 * mask, as with a single backup set, removes the set filter.
	 */
	@Override
	public IndexRowEntryIterator getIndexRowEntryIterator(BackupSetId backupSet, DirectoryId dirId, String dirname,
			boolean includeDirs) throws SQLiteException {

		Long mask = getBackupSetRowMask(backupSet);
		final String backupSetClause = mask != null ? " (backupsetlist_mask & " + mask + ") != 0 and " : "";
		return new IndexIterator4DB2(db,
				getSelectClause("'" + Database.encodeString(dirname) + "'") + " from backuplist bl where "
						+ backupSetClause + " dir_id = " + dirId.getId()
						+ (includeDirs ? "" : " and type != 4"));
	}

	/**
	 * Same query as the overload above but never filtered by backup set.
	 */
	@Override
	public IndexRowEntryIterator getIndexRowEntryIterator(DirectoryId dirId, String dirname, boolean includeDirs)
			throws SQLiteException {
		return new IndexIterator4DB2(db, getSelectClause("'" + Database.encodeString(dirname) + "'")
				+ " from backuplist bl where dir_id = " + dirId.getId()
				+ (includeDirs ? "" : " and type != 4"));
	}

	public String getModelName() {
		return currentDbName;
	}

	/**
	 * Finds the active set's ROWID in the attached new database once and caches it. A missing row
	 * or SQL error becomes IllegalStateException; activeBackupSet must be set, and newdatabase
	 * must be attached.
	 */
	@Override
	public int getNewDatabaseActiveBackupSetIndex() {
		if (newDbActiveBackupSetID == NOT_INITIALIZED) {
			try {
				String[] tmp = db.execRow(
						"select ROWID from newdatabase.backupsetlist where guid = '" + activeBackupSet.getGUID().toString()
						+ "'");
				if (tmp != null && tmp.length != 0) {
					newDbActiveBackupSetID = Integer.parseInt(tmp[0]);
				} else {
					throw new IllegalStateException(
							"Could not find backup set index for GUID " + activeBackupSet.getGUID().toString());
				}
			} catch (SQLiteException e) {
				IllegalStateException err = new IllegalStateException(e);
				// Copies the SQL exception's stack trace so the thrown error points at the failing
				// database call.
				err.setStackTrace(e.getStackTrace());
				throw err;
			}
		}

		return newDbActiveBackupSetID;
	}

	/**
	 * Builds and caches an array indexed by a backup set's ROWID in the old database whose value
	 * is that set's ROWID in the new database. Example: old {A:1, B:2}, new {A:1, C:3}, active 1
	 * gives [1, 1, 1, 3]: A keeps 1, B has no new row and maps to active, C maps to itself, and
	 * the unused slot 0 falls back to active.
	 */
	public int[] getNewDatabaseBackupSetMap() {
		if (newDatabaseBackupSetMap != null) {
			return newDatabaseBackupSetMap;
		}

		int active = getNewDatabaseActiveBackupSetIndex();
		try {
			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
			Map<String, Integer> oldIndexes = loadKeyMap("backupsetlist", "guid", "ROWID");
			Map<String, Integer> newIndexes = loadKeyMap("newdatabase.backupsetlist", "guid", "ROWID");

			for (Integer key : oldIndexes.values()) {
				min = Math.min(min, key);
				max = Math.max(max, key);
			}

			for (Integer key : newIndexes.values()) {
				min = Math.min(min, key);
				max = Math.max(max, key);
			}

			// Every ROWID must be between 0 and 254 so the array stays small; a value out of range
			// throws IllegalStateException instead of being mapped.
			if (min < 0 || max >= 255) {
				throw new IllegalStateException("Invalid backup set index: It must be 0 <= 255");
			}

			int[] result = new int[max + 1];
			Arrays.fill(result, Integer.MIN_VALUE);

			// Old sets whose GUID is not in the new database map to the active set; each matched
			// GUID is removed so the next loop sees only sets that exist just in the new database.
			for (Map.Entry<String, Integer> oldIndex : oldIndexes.entrySet()) {
				int ndx = oldIndex.getValue();
				String guid = oldIndex.getKey();
				Integer newIndex = newIndexes.get(guid);
				result[ndx] = (null != newIndex) ? newIndex : active;
				newIndexes.remove(guid);
			}

			// A set present only in the new database maps its slot to itself unless an old set
			// already took that slot.
			for (Integer newIndex : newIndexes.values()) {
				int ndx = newIndex;
				if (result[ndx] == Integer.MIN_VALUE) {
					result[ndx] = ndx;
				}
			}

			// Any slot still unset maps to the active set, so every index from 0 to max gives a
			// valid new ROWID.
			for (int i = 0; i <= max; i++) {
				if (result[i] == Integer.MIN_VALUE) {
					result[i] = active;
				}
			}

			newDatabaseBackupSetMap = result;

		} catch (SQLiteException e) {
			log4j.error("Could not calculate backup set index map", e);
			logger.logError("Could not calculate backup set index map", e);
			// On SQL failure the cached map is a single slot holding the active set.
			newDatabaseBackupSetMap = new int[] { active };
		}

		return newDatabaseBackupSetMap;
	}

	/**
	 * Looks up a directory's ROWID in the old database, adding the trailing separator that
	 * addDirEntry stores; returns -1 when not found. An empty name throws
	 * StringIndexOutOfBoundsException.
	 */
	@Override
	public int queryOldDirId(String dirName) throws IndexException {
		if (dirName.charAt(dirName.length() - 1) != File.separatorChar) {
			dirName += File.separatorChar;
		}

		String query = "select ROWID from backuplistdirs where dirname='" + PathUtils.encodeString(dirName) + "'";
		String[] row = db.execRow(query);
		if (row == null) {
			return -1;
		}
		return Integer.parseInt(row[0]);
	}

	/**
	 * Returns the ROWID of a named item in the given old-database directory, or -1 when none
	 * exists.
	 */
	@Override
	public int queryOldItemId(int dirId, String fileName) throws IndexException {
		String query = "select ROWID from backuplist where dir_id=" + dirId + " and name='"
				+ PathUtils.encodeString(fileName) + "'";
		String[] row = db.execRow(query);
		if (row == null) {
			return -1;
		}
		return Integer.parseInt(row[0]);
	}

	/**
	 * Reads a directory's own data from its type 4 row; the stored name of that row is empty, so
	 * the returned name is exactly dirName.
	 */
	@Override
	public IndexRowEntry getOldDirEntry(String dirId, String dirName) throws SQLiteException {
		dirName = PathUtils.encodeString(dirName);

		return getOldEntry("select bl.ROWID,'" + dirName
				+ "' || name as fname,type,hashtype,oldhashtype,uncsize,compsize,date,hash,namehash,extra,meta,resultsize,oldhash,"
				+ "crc,backupsetlist_mask,frn,volume_id,indexedsize" + " from backuplist bl where type=4"
				+ " and bl.dir_id=" + dirId);
	}

	/**
	 * Maps one row to an IndexRowEntry; column 0 is the ROWID and is skipped. Returns null when no
	 * row matches or the type column is NULL, and the column order must match the select lists in
	 * getOldDirEntry and getOldFileEntry.
	 */
	private IndexRowEntry getOldEntry(String sql) throws SQLiteException {
		String[] row = db.execRow(sql);
		int ndx = 1;
		if (row == null || row[2] == null) {
			return null;
		}

		String name = PathUtils.decodeString(row[ndx++]);

		IndexRowEntry entry = new IndexRowEntry(Byte.parseByte(row[ndx++]));
		entry.setName(name);
		entry.setHashType(Byte.parseByte(row[ndx++]));
		entry.setOldHashType(Byte.parseByte(row[ndx++]));
		entry.setUncompressedPayloadSize(Long.parseLong(row[ndx++]));
		entry.setCompressedPayloadSize(Long.parseLong(row[ndx++]));
		// The stored date is in seconds and is turned back into milliseconds.
		entry.setDate(Long.parseLong(row[ndx++]) * 1000L);
		entry.setHash(HexConvert.hexToBin(row[ndx++]));
		entry.setNameHash(HexConvert.hexToBin(row[ndx++]));
		entry.setExtra(ExtraData.parseHex(row[ndx++]));
		entry.setMeta(MetaData.parseHex(row[ndx++]));
		entry.setResultSize(Long.parseLong(row[ndx++]));
		entry.setOldHash(HexConvert.hexToBin(row[ndx++]));
		entry.setCRC(Integer.parseInt(row[ndx++]));
		entry.setBackupSetKey(BackupSetKey.createFromMask(Long.parseLong(row[ndx++])));
		// Long.parseLong throws NumberFormatException for NULL as well as for bad text, so a
		// missing frn becomes 0.
		try {
			entry.setFrn(Long.parseLong(row[ndx]));
		} catch (NumberFormatException e) {
			entry.setFrn(0L);
		}
		ndx++;
		try {
			// A missing or unreadable volume id becomes 0; the catch takes any exception.
			entry.setVolumeId(Integer.parseInt(row[ndx]));
		} catch (Exception e) {
			entry.setVolumeId(0);
		}
		ndx++;
		// The stored indexed size is handed to DatabaseConverter rather than set directly on the
		// entry.
		DatabaseConverter.updateIndexedSize(entry, Long.parseLong(row[ndx]));

		return entry;
	}

	/**
	 * Reads a single item by ROWID from the old database, prefixing its name with dirName; returns
	 * null when no row matches.
	 */
	@Override
	public IndexRowEntry getOldFileEntry(String fileId, String dirName) throws SQLiteException {
		dirName = PathUtils.encodeString(dirName);

		return getOldEntry("select bl.ROWID,'" + dirName
				+ "' || name as fname,type,hashtype,oldhashtype,uncsize,compsize,date,hash,namehash,extra,meta,resultsize,oldhash,"
				+ "crc,backupsetlist_mask,frn,volume_id,indexedsize" + " from backuplist bl where bl.ROWID=" + fileId);
	}

	/**
	 * Returns null when the GUID has no row, unlike the getBackupSetRowID overload, which returns
	 * -9999.
	 */
	private Integer findBackupSetRowID(String backupSetGUID) throws SQLiteException {
		String[] row = db.execRow("select ROWID from backupsetlist where guid = '" + backupSetGUID + "'");
		if (row != null && row.length != 0) {
			return Cast.cast(row[0], Integer.class);
		}

		return null;
	}

	private Integer getBackupSetCount() throws SQLiteException {
		String row = db.execScalar("select count(ROWID) from backupsetlist");
		return Cast.cast(row, Integer.class);
	}

	/**
	 * Get the date of the last backup.
	 *
	 * @return the date of the last backup, or null if the backup set has none
	 */
	public Date getLastBackupTime(String backupSetGUID) throws SQLiteException {
		// last_backup_time holds milliseconds, so the stored value becomes a Date directly.
		String row = db.execScalar("select last_backup_time from backupsetlist where guid = '"
				+ Database.encodeString(backupSetGUID) + "'");
		return row == null ? null : new Date(Long.parseLong(row));
	}

	/**
	 * Set the last backup time of the active backup set.
	 *
	 * @param date new date
	 */
	public void setLastBackupTime(Date date) throws SQLiteException {
		// Writes to the active set's row of the currently opened database; activeBackupSet must
		// not be null.
		db.exec("update backupsetlist set last_backup_time = " + date.getTime() + " where guid = '"
				+ activeBackupSet.getGUID().toString() + "'");
	}

	/**
	 * Lists the directories that make up a backup set for restore. An unknown set yields an empty
	 * iterator; with one set or no active set every directory is returned, otherwise only those
	 * whose type 4 row carries the set's bit.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public IndexIteratorI<RestoreNodeItem> getRestoreNodesIterator(BackupSetId backupSet) throws IndexException {
		if (backupSet == null) {
			throw new ArgumentNullException("backupSet");
		}

		Integer backupSetID = findBackupSetRowID(backupSet.getGUID().toString());

		if (backupSetID == null) {
			return (IndexIteratorI) new EmptyIndexIterator();
		}

		int backupSetCount = getBackupSetCount();

		String query;

		if (backupSetCount <= 1 || getActiveBackupSet() == null) {
			query = "SELECT rowid, dirname FROM backuplistdirs";
		} else {
			// The mask is derived from the set's ROWID in the old database, not from
			// BackupSetId.getNumber.
			long mask = BackupSetIdUtils.numberToMask(backupSetID);
			query = "SELECT d.rowid, d.dirname FROM backuplistdirs d LEFT JOIN backuplist f ON f.type = 4"
					+ " AND f.dir_id = d.rowid WHERE (backupsetlist_mask & " + mask + ") != 0";
		}
		Sqlite2Iterator it = new Sqlite2Iterator(db, query);
		return adaptItVar(it, new Transform<String[], RestoreNodeItem>() {
			@Override
			public RestoreNodeItem transform(String[] input) {
				String[] data = input;
				return new RestoreNodeItem(DirectoryId.parseId(data[0]), PathUtils.decodeString(data[1]));
			}
		});
	}

	/**
	 * Sums the payload size of the active set's rows, using resultsize for type 1 and uncsize for
	 * every other type; rows with an empty name, which are directory rows, are excluded. The mask
	 * uses the same ROWID-minus-one bit as deleteBackupSet.
	 */
	public long calcBackupListSize() throws SQLiteException {
		long mask = 1 << (getActiveBackupSetIndex() - 1);
		String[] row = db.execRow("select ifnull(sum(case when type=1"
				+ " then resultsize else uncsize end), 0)" + " from backuplist"
				+ " where   (backupsetlist_mask & " + mask + ") > 0" + "     and name <> ''");
		return guardLongParsing(row[0]);
	}

	/**
	 * Sums the protected size over the whole new database: uncsize for types 0 and 2, resultsize
	 * for type 1 and zero for any other type; ifnull turns an empty table into 0.
	 */
	@Override
	public long calcTotalProtectedSize() throws IndexException {
		final String query = "select ifnull(sum(case when type in (0,2) then uncsize when type == 1"
				+ " then resultsize else 0 end), 0) from newdatabase.backuplist";
		return guardLongParsing(db.execScalar(query));
	}

	public State getState() {
		return currentState;
	}

	/**
	 * size values go through guardLongParsing so that a size read back as "12.0" still parses.
	 */
	@Override
	public TxIteratorI getTxList() throws SQLiteException {
		return new TxIterator4DB(db, new Function<String, Long>() {

			@Override
			public Long apply(String value) {
				return guardLongParsing(value);
			}
		}, "select hash,pos,size from txlist");
	}

	/**
	 * Replaces activeBackupSet and backupSetIdMap with what the backupsetlist table holds; throws
	 * IndexException when the database has no backup set information.
	 */
	public void loadBackupSetInfo() throws IndexException {
		Sqlite2BackupSetListView backupSetListView = new Sqlite2BackupSetListView(db);
		Optional<BackupSetListModel> modelOptional = backupSetListView.load();

		if (!modelOptional.isPresent()) {
			throw new IndexException("The database does not contain backup set information");
		}

		BackupSetListModel model = modelOptional.get();
		activeBackupSet = model.getActiveSet();
		backupSetIdMap = model.getLastBackupDates();
	}

	/**
	 * Turns a legacy last-backup index file into the index database when no database exists yet.
	 * An existing database, or an account without online backup dates, only causes the legacy file
	 * to be deleted; a failed conversion deletes the half-written database so a later run starts
	 * clean.
	 */
	public void migrateLegacyLastBackupIndex() {
		File oldIndexFile = applicationFiles.getFile(AppFile.LAST_BACKUP_IDX);
		if (!oldIndexFile.exists()) {
			// No legacy index file exists.
			return;
		}

		File indexDbFile = applicationFiles.getFile(AppFile.OLD_INDEX_DATABASE);
		try {
			// An existing database already holds the index, so the legacy file is deleted without
			// converting it.
			if (indexDbFile.exists()) {
				// Index database already exists.
				if (!oldIndexFile.delete()) {
					log4j.debug("Failed to delete '" + AppFile.LAST_BACKUP_IDX.getFilename() + "'.");
				}
				return;
			}

			String msg = "Migrating index file to database";
			log4j.info(msg);
			logger.logFine(msg);
			logger.prlog(msg);
			logger.flush();
			// Asks the server for backup dates; with none online there is nothing to match the
			// legacy index to, so it is discarded.
			Optional<Date> dateOptional = getMostRecentBackupDateForOldIndex();
			if (!dateOptional.isPresent()) {
				if (!oldIndexFile.delete()) {
					log4j.debug("Failed to delete '" + AppFile.LAST_BACKUP_IDX.getFilename() + "'.");
				}
				return;
			}

			IndexFileI oldIndex = new IndexFile();

			// try-with-resources closes the output stream before the legacy files are deleted
			// below, so those files are removed only after the database has been fully written.
			try (IndexDatabaseOutputStream idos = new IndexDatabaseOutputStream(applicationFiles, decoupledStreamProvider,
					indexDatabaseSettings, indexDbFile.getAbsolutePath())) {
				oldIndex.load(oldIndexFile, true);

				Iterator<IndexRowEntryI> iit = oldIndex.iterator();
				int total = oldIndex.getNumEntries(), i = 0;
				// Progress counts entries, resetting to the total before the loop and reporting
				// the index of each entry as it is written.
				progress.reset(total);
				while (iit.hasNext()) {
					idos.write(iit.next());
					progress.update(i++);
				}

			}

			if (!oldIndexFile.delete()) {
				log4j.debug("Failed to delete '" + AppFile.LAST_BACKUP_IDX.getFilename() + "'.");
			}

			// Also removes the compressed ".z" copies and the backup index file; a missing file
			// only produces a debug log.
			if (!(new File(applicationFiles.getFileName(AppFile.LAST_BACKUP_IDX) + ".z")).delete()) {
				log4j.debug("Failed to delete '" + AppFile.LAST_BACKUP_IDX.getFilename() + ".z'.");
			}

			if (!applicationFiles.getFile(AppFile.BACKUP_IDX_FILE).delete()) {
				log4j.debug("Failed to delete '" + AppFile.BACKUP_IDX_FILE.getFilename() + "'.");
			}

			if (!(new File(applicationFiles.getFileName(AppFile.BACKUP_IDX_FILE) + ".z")).delete()) {
				log4j.debug("Failed to delete '" + AppFile.BACKUP_IDX_FILE.getFilename() + ".z'.");
			}

			log4j.info("Index file migration completed.");

			msg = "Migration Completed";
			logger.logFine(msg);
			logger.prlog(msg);
			logger.flush();
		} catch (SQLiteException | IOException ex) {
			reportCouldNotConvert(ex);
			if (indexDbFile.exists() && !indexDbFile.delete()) {
				log4j.debug("Failed to delete '" + AppFile.OLD_INDEX_DATABASE.getFilename() + "'.");
			}
		}
	}

	/**
	 * Closes the current database and rewrites currentDbName from the given entries, returning
	 * that path. An interrupt stops writing and throws InterruptedException after clearing the
	 * flag; on any failure the file is deleted.
	 */
	@Override
	public String migrateIndexFile(BackupSetId[] backupSets, BackupSetId activeBackupSet, Iterator<IndexRowEntryI> iter, Long date)
			throws IndexException, InterruptedException {

		close();

		File dbFile = new File(currentDbName);
		// The file is also registered for deletion when the JVM exits.
		dbFile.deleteOnExit();

		boolean success = false;
		try {
			String dbFilename = dbFile.getAbsolutePath();
			IndexDatabaseOutputStream xos = new IndexDatabaseOutputStream(applicationFiles, decoupledStreamProvider,
					indexDatabaseSettings, dbFilename);
			xos.writeBackupSetInfo(backupSets, activeBackupSet, date);
			Thread currentThread = Thread.currentThread();
			try {
				while (iter.hasNext()) {
					// The interrupt flag is checked before each entry so a long migration stops
					// soon after an interrupt.
					if (currentThread.isInterrupted()) {
						break;
					}
					xos.write(iter.next());
				}
				// Thread.interrupted() also clears the interrupt status
				if (Thread.interrupted()) {
					throw new InterruptedException(SpConnection.INTERRUPTED_STR);
				}
			} finally {
				xos.close();
			}
			success = true;

		} finally {
			if (!success && !dbFile.delete()) {
				log4j.debug("Failed to delete '" + currentDbName + "'.");
			}
		}

		return currentDbName;
	}

	/**
	 * Looks up a directory's ROWID in the attached new database, adding the trailing separator
	 * that addDirEntry stores; returns -1 when absent.
	 */
	@Override
	public int queryBackupDir(String dirName) throws IndexException {
		if (dirName.charAt(dirName.length() - 1) != File.separatorChar) {
			dirName += File.separatorChar;
		}

		String query = "select ROWID from newdatabase.backuplistdirs where dirname='" + PathUtils.encodeString(dirName)
		+ "'";
		String[] row = db.execRow(query);

		if (row == null) {
			return -1;
		}

		return Integer.parseInt(row[0]);
	}

	/**
	 * Returns the ROWID of a named item in the given new-database directory, or -1 when none
	 * exists.
	 */
	@Override
	public int queryBackupFile(String fileName, int dir_id) throws IndexException {
		String query = "select ROWID from newdatabase.backuplist where dir_id=" + dir_id + " and name='"
				+ PathUtils.encodeString(fileName) + "'";
		String[] row = db.execRow(query);

		if (row == null) {
			return -1;
		}

		return Integer.parseInt(row[0]);
	}

	/**
	 * Replaces the old index database file with the given one by renaming; failures are logged as
	 * warnings and no exception is thrown. The local name db here is a File and hides the Database
	 * field.
	 */
	public void rebuildIndex(String name) {
		File serverdb = new File(name);
		File db = applicationFiles.getFile(AppFile.OLD_INDEX_DATABASE);

		if (!db.delete()) {
			logger.logWarning("Failed to delete old index database (" + db + ")");
		}

		if (!serverdb.renameTo(db)) {
			logger.logWarning(
					"Failed to rename retrieved database (" + serverdb + ") to backup database (" + db + ")");
		}
	}

	/**
	 * Seeds the selection tables from one volume's existing backup list, optionally only from the
	 * active set. Directory rows come from the type 4 rows with empty names and file rows from the
	 * others, with dir_id shifted by the same offset as the copied directory ROWIDs.
	 */
	@Override
	public void copyVolumeBackupListToSelectedList(String volume, boolean onlyCurrentBackupSet) throws SQLiteException {
		appLogger.debug(String.format("Copying volume %s backup list to selection tables", volume));
		volume = volume.substring(0, 2);
		volume = Database.encodeString(volume);
		String s = "";
		if (onlyCurrentBackupSet) {
			Long mask = getBackupSetRowMask(getActiveBackupSet());
			if (mask != null) {
				s = "(backupsetlist_mask & " + mask + ") != 0 and";
			}
		}
		// Copied directory ROWIDs are shifted past the current maximum in selecteddirs so they
		// cannot collide with existing rows; with a maximum of 10, directory 3 becomes 13 and its
		// files get dir_id 13.
		long offset = Long.parseLong(db.execScalar("select ifnull(max(ROWID), 0) from selecteddirs"));
		// The volume string is already cut to two characters, so only its first letter decides the
		// id, as in volume2VolumeId.
		int volId = volume2VolumeId(volume);

		final String dirCopy, fileCopy;
		// A directory's date, meta and extra come from its own type 4 row, joined on dir_id and
		// picked by name = ''.
		dirCopy = "insert into selecteddirs (ROWID, dirname, lastmod, meta, extra, volume_id) select bd.ROWID + %d, dirname, date, bl.meta, bl.extra, %d from backuplistdirs bd inner join backuplist bl on (bd.ROWID = bl.dir_id) where %s bl.volume_id = %d and name = ''";
		// Files use indexedsize as their selection size and get a single space for inclusion
		// authority and method.
		fileCopy = "insert into selectedfiles (name, size, lastmod, dir_id, incauth, incmethod, meta, "
				+ "extra, volume_id) select name, " + "indexedsize, date, dir_id + %d, ' ', ' ', meta, extra, %d"
				+ " from backuplist where %s volume_id = %d and name <> '';";

		// The format arguments fill offset, volume id, the optional mask condition and volume id
		// again, in that order, for both statements.
		db.exec(dirCopy, offset, volId, s, volId);
		db.exec(fileCopy, offset, volId, s, volId);
	}

	public void removeStateChangeListener(StateChangeListener listener) {
		if (listener != null) {
			synchronized (stateChangeListeners) {
				stateChangeListeners.remove(listener);
			}
		}
	}

	/**
	 * Writes backupSetIdMap to the backupsetlist table: resets all flags, inserts any missing
	 * GUID, updates name, date and flags, then reads back each row's ROWID. Any set whose number
	 * differs from that ROWID is replaced in the map, and activeBackupSet with it, by a copy with
	 * the ROWID as number; sets not in the map are deleted with their data.
	 */
	public void saveBackupSetInfo() throws IndexException {
		Preconditions.checkState(activeBackupSet != null);
		log4j.debug("Saving backup set info");
		// Clearing every flag first leaves rows not in the map with active and selected both 0.
		db.execRow("update backupsetlist set active = 0, selected = 0");

		BackupSetId[] backupSetList = getBackupSetList();
		for (BackupSetId id : backupSetList) {
			db.execRow("insert or ignore into backupsetlist (guid) values ('%s')", id.getGUID());
			Optional<Date> lastBackupTime = backupSetIdMap.get(id);
			// Every set being saved is marked active; only the active set is marked selected.
			String activeText = "1";
			String selectedText = id.equals(activeBackupSet) ? "1" : "0";

			db.execRow(
					"update backupsetlist set setname = '%s', " + "last_backup_time = %s, active = '%s', selected = '%s' "
							+ "where guid = '%s'",
							Database.encodeString(id.getName()), lastBackupTime.isPresent() ? "'" + lastBackupTime.get().getTime() + "'" : "NULL",
									activeText, selectedText, id.getGUID());
			String[] tmp = db.execRow("select ROWID from backupsetlist where guid = '%s'", id.getGUID().toString());
			if (tmp == null || tmp.length == 0) {
				throw new SQLiteException("could not read backup set number from database");
			}

			int number = Cast.toInt(tmp[0]);
			// The map is rekeyed while looping over the earlier array copy, so the loop itself is
			// not disturbed by the change.
			if (number != id.getNumber()) {
				backupSetIdMap.remove(id);
				BackupSetId newId = new BackupSetId(id.getGUID(), number, id.getName());
				backupSetIdMap.put(newId, lastBackupTime);
				if (id.equals(activeBackupSet))
					activeBackupSet = newId;
			}
		}

		deleteOldBackupSets(backupSetList);
	}

	/**
	 * Collects every GUID in backupsetlist, removes those still listed, and deletes each remaining
	 * set through deleteBackupSet.
	 */
	private void deleteOldBackupSets(BackupSetId[] backupSetList) throws SQLiteException {
		List<String[]> rows = db.exec("select guid from backupsetlist");
		List<String> oldGuids = new ArrayList<>(rows.size());
		for (String[] row : rows) {
			if (row != null && row.length > 0) {
				oldGuids.add(row[0]);
			}
		}

		for (BackupSetId id : backupSetList) {
			oldGuids.remove(id.getGUID().toString());
		}

		for (String oldGuid : oldGuids) {
			deleteBackupSet(oldGuid);
		}
	}

	/**
	 * Sets the active set without checking that it is in backupSetIdMap; createNewBackupList and
	 * initBackupSets perform that check later.
	 */
	@Override
	public void setActiveBackupSet(BackupSetId backupSet) {
		if (backupSet == null) {
			throw new IllegalArgumentException("backupSet is required");
		}

		activeBackupSet = backupSet;
	}

	public Iterator<NameValuePair<String, String>> getBackupProperties(NameSpace namespace) throws SQLiteException {
		return backupPropertiesView.getBackupProperties(namespace);
	}

	public String getBackupProperty(String property, NameSpace namespace) throws SQLiteException {
		return backupPropertiesView.getBackupProperty(property, namespace);
	}

	@Override
	public void setBackupProperty(String name, String value, NameSpace namespace) throws SQLiteException {
		backupPropertiesView.setBackupProperty(name, value, namespace);
	}

	public void removeBackupProperty(String name, NameSpace namespace) throws SQLiteException {
		backupPropertiesView.removeBackupProperty(name, namespace);
	}

	/**
	 * Null conditions are ignored; the conditions are used only by setState2.
	 */
	@Override
	public void addBackupPropertyCopyCondition(Predicate<String> condition) {
		if (condition != null) {
			propertyCopyConditions.add(condition);
		}
	}

	/**
	 * NEW writes to the attached new database's backupsetlist, any other namespace to the open
	 * database's table; the GUID is inserted unescaped.
	 */
	@Override
	public void setBackupSetData(UUID bsGuid, String selectionHash, NameSpace namespace) throws SQLiteException {
		db.exec("update %s%s set selectionhash='%s' where guid='%s';",
				namespace == NameSpace.NEW ? "newdatabase." : "", TBL_BackupSetList.getName(),
				Database.encodeString(selectionHash),
				bsGuid.toString());
	}

	/**
	 * Accepts only a non-empty map that contains the default backup set, and keeps the caller's
	 * map itself rather than a copy.
	 */
	@Override
	public void setBackupSetIdMap(Map<BackupSetId, Optional<Date>> backupSetIdMap) {
		if (backupSetIdMap != null && backupSetIdMap.size() != 0) {
			if (!backupSetIdMap.containsKey(BackupSetIdUtils.getDefaultInstance())) {
				throw new IllegalArgumentException("backupSets must contain the default backup set");
			}

			this.backupSetIdMap = backupSetIdMap;
			return;
		}

		throw new IllegalArgumentException("backupSets is required and must have at least one element");
	}

	/**
	 * Must be set before addDirEntry or addFileEntry, which pass every entry to this writer.
	 */
	@Override
	public void setIndexFileWriter(IndexFileWriterI idxWriter) {
		this.idxWriter = idxWriter;
	}

	@Override
	public void setLogger(com.jalvelio.agentframework.logging.Logger logger) {
		Preconditions.checkNotNull(logger);
		this.logger = logger;
	}

	@Override
	public void setProgress(Progress progress) {
		if (progress == null) {
			throw new ArgumentNullException("progress");
		}

		this.progress = progress;
	}

	/**
	 * Prepares for a new backup: converts any legacy index, opens or builds the old database,
	 * ensures its persistent tables and indexes, drops the selection entities and deletes the new
	 * database file. Calling it again while already in state 0 does nothing.
	 */
	@Override
	public void setState0() throws SQLiteException {
		if (currentState == State.STATE0) {
			log4j.debug("Index database already in state 0!");
			return;
		}

		log4j.debug("Index database state change started: state=0");

		// Migrate any old last backup index file to database.
		migrateLegacyLastBackupIndex();

		openOldIndex();
		log4j.debug("Ensure persistent entities are present - started");
		backupPropertiesView.createTables();
		// ensurePresent runs even after openOldIndex created the schema, so a database opened with
		// missing tables or indexes is repaired here.
		for (Entity persistentEntity : Iterables.concat(persistentTables, persistentIndexes)) {
			persistentEntity.ensurePresent();
		}

		log4j.debug("Ensure persistent entities are present - complete");
		selectionView.dropEntities();

		// delete returns false both when the file is locked and when it does not exist, so the
		// exists check makes only a file still present after the delete fatal.
		if (!applicationFiles.getFile(AppFile.NEW_INDEX_DATABASE).delete()
				&& applicationFiles.getFile(AppFile.NEW_INDEX_DATABASE).exists()) {
			logger.logError("Could not delete newbackuplist.db");
			throw new SQLiteException(
					"Unable to prepare database for backup - a file was locked and could not be deleted");
		}

		log4j.debug("Index database state change complete: state=0");
		setState(State.STATE0);
	}

	/**
	 * Builds the new database from scratch: opens it, drops selection indexes and all persistent
	 * entities, recreates them, writes version info, saves the backup sets and records backupDate
	 * for the active set. backupSetIdMap must be non-empty and contain activeBackupSet.
	 */
	@Override
	public void createNewBackupList(Date backupDate) throws SQLiteException {
		log4j.debug("Index database create new backup list");
		if (backupSetIdMap.size() == 0 || activeBackupSet == null) {
			throw new IllegalStateException("Backup set info is in an illegal state");
		} else if (!backupSetIdMap.containsKey(activeBackupSet)) {
			throw new IllegalStateException("active backup set is not contained in the list of all backup sets");
		}

		openNewIndex();
		selectionView.dropIndexes();
		backupPropertiesView.createTables();
		// Indexes are dropped before their tables and recreated after them.
		dropPersistentIndexes();
		dropPersistentTables();
		createPersistentTables();
		createPersistentIndexes();
		addVersionInfo();

		// Backup set rows must exist before setLastBackupTime, which updates the active set's row.
		initBackupSets();

		setLastBackupTime(backupDate);
	}

	/**
	 * Reopens the old database and creates the selection tables that the selection methods and
	 * copyVolumeBackupListToSelectedList use.
	 */
	@Override
	public void setState1() throws SQLiteException {
		log4j.debug("Index database state change started: state=1");
		openOldIndex();
		selectionView.createTables();
		log4j.debug("Index database state change complete: state=1");
		setState(State.STATE1);
	}

	/**
	 * Reopens the old database with the new one attached as newdatabase, then copies each set's
	 * selection hash and the accepted backup properties into it. The state is set to STATE2 before
	 * copying, and copy failures only log a warning.
	 */
	@Override
	public void setState2() throws IndexException {
		log4j.debug("Index database state change started: state=2");
		openOldIndex();
		// After the attach, queries prefixed with newdatabase. reach the new file while unprefixed
		// ones reach the old database.
		attachNewDb();
		log4j.debug("Index database state change complete: state=2");
		setState(State.STATE2);

		// The iterator is closed in finally so the statement is released even when copying fails.
		IndexIteratorI<IdxItVarBackupset> bsIt = null;
		try {
			bsIt = getBackupSetRows();
			for (IdxItVarBackupset row : Itq.from(bsIt)) {
				setBackupSetData(UUID.fromString(row.getGuid()), row.getSelectionHash(), NameSpace.NEW);
			}
		} catch (Throwable e) {
			logger.logWarning("B_P_Error_copying_backup_set_hashes:" + e.getMessage());
		} finally {
			if (bsIt != null) {
				bsIt.close();
			}
		}

		// A property is copied once for each predicate that accepts its name, so two accepting
		// predicates write it twice.
		try {
			Iterator<NameValuePair<String, String>> itProps = getBackupProperties(NameSpace.DEFAULT);
			for (NameValuePair<String, String> pair : Itq.from(itProps)) {
				String name = pair.getName();
				for (Predicate<String> pred : propertyCopyConditions) {
					if (pred.transform(name)) {
						setBackupProperty(name, pair.getValue(), NameSpace.NEW);
					}
				}
			}
		} catch (Throwable e) {
			logger.logWarning("B_P_Error_copying_properties:" + e.getMessage());
		}

	}

	/**
	 * Opens the new database alone, recreates empty txlist and errorlist tables and stamps the
	 * current schema version.
	 */
	public void setState3() throws IndexException {
		log4j.debug("Index database state change started: state=3");
		openNewIndex();
		if (db.exec("select name from sqlite_master where name='txlist'").size() != 0) {
			db.execRow("drop table txlist");
		}

		if (db.exec("select name from sqlite_master where name='errorlist'").size() != 0) {
			db.execRow("drop table errorlist");
		}

		// The txlist hash column is unique, so adding the same name hash twice fails.
		db.execRow("create table txlist (hash varchar(16) unique,pos int,size int)");
		db.execRow("create table errorlist (hash varchar(16))");

		backupPropertiesView.setSchemaVersion(VERSION.getVersionName());

		log4j.debug("Index database state change complete: state=3");
		setState(State.STATE3);
	}

	/**
	 * Closes, deletes the old database file and renames the new one in its place, then reopens it
	 * and drops the transaction and error tables. Delete and rename failures only log warnings, so
	 * the old file may be reopened if the rename fails.
	 */
	@Override
	public void setState4() throws IndexException {
		log4j.debug("Index database state change started: state=4");

		// The database must be closed before its file can be deleted or renamed.
		close();

		File dbFile = applicationFiles.getFile(AppFile.OLD_INDEX_DATABASE);
		if (!dbFile.delete()) {
			logger.logWarning("failed to delete old database");
		}
		File newDbFile = applicationFiles.getFile(AppFile.NEW_INDEX_DATABASE);
		boolean renamed = newDbFile.renameTo(dbFile);
		if (!renamed) {
			logger.logWarning("failed to rename database file");
		}

		openOldIndex();

		if (db.exec("select name from sqlite_master where name='txlist'").size() != 0) {
			db.execRow("drop table txlist");
		}

		if (db.exec("select name from sqlite_master where name='errorlist'").size() != 0) {
			db.execRow("drop table errorlist");
		}

		log4j.debug("Index database state change complete: state=4");
		setState(State.STATE4);
	}

	/**
	 * Closes the database and moves to CLOSED, which also clears all listeners.
	 */
	@Override
	public void shutdown() {
		log4j.debug("Index database: shutdown");

		try {
			close();
			setState(State.CLOSED);
		} finally {
			// Runs in finally so that the backup set count is asked again after any later open.
			hasMultipleBackupSets = null;
		}
	}

	@Override
	public String toString() {
		return "IndexDatabase: " + currentDbName + " in state " + getState();
	}

	/**
	 * Regenerates the database from an index file when the stored schema is one of the older
	 * versions listed; the current version only logs. The version info is then rewritten, and the
	 * result is true only when regeneration produced an empty database.
	 */
	private boolean upgradeIfNeeded() throws SQLiteException {
		IndexDbSchemaVersion schemaVersion = backupPropertiesView.getSchemaVersion();
		appLogger.info("Current Schema version: " + schemaVersion);
		boolean empty = false;
		// The older-version cases fall through into the V7_0_4 case on purpose; a version not
		// listed matches no case and nothing is regenerated.
		switch (schemaVersion) {
		case CL4_4_TO_5_1_2:
		case V6_0:
		case V6_1:
		case V7_0_3:
			close();
			empty = generateDatabaseUsingIndexAndOpen();
		case V7_0_4:
			log4j.debug("Schema up to date");
		}

		addVersionInfo();
		return empty;
	}

	/**
	 * Rebuilds the database from an index file and reopens it: when no index could be found or no
	 * online backup dates exist, a fresh empty old database is created and true is returned;
	 * otherwise the generated file at currentDbName is opened and false is returned.
	 */
	private boolean generateDatabaseUsingIndexAndOpen() throws SQLiteException {
		log4j.info("Upgrading index database");

		boolean empty = false;
		switch (generateDbFromIndex()) {
		case DatabaseEmpty:
			db.open(applicationFiles.getFileName(AppFile.OLD_INDEX_DATABASE));
			initNew();
			empty = true;
			break;

		case DatabaseUpgraded:
			db.open(currentDbName);
			applyPragmas();
			break;

		default:
			throw new IllegalStateException("Unknown database generation state");
		}

		log4j.info("Index database upgrade complete");
		return empty;
	}

	/**
	 * Runs the backup-dates task and returns its first online date, or absent when there are none.
	 * With no online dates the old index database file is deleted, and a task error or delete
	 * failure becomes SQLiteException.
	 */
	private Optional<Date> getMostRecentBackupDateForOldIndex() throws SQLiteException {
		GetBackupDatesTask backupDatesTask = new GetBackupDatesTask();
		logger.prlog(backupDatesTask.getTaskMessage());
		backupDatesTask.setLogger(logger);
		backupDatesTask.run();
		if (backupDatesTask.getTaskErrorCode() != 0) {
			throw new SQLiteException(Shortcuts.$L("RECONNECT_Get_dates_error", backupDatesTask.getTaskMessage()));
		}
		GetBackupDatesSuccess result = (GetBackupDatesSuccess) backupDatesTask.getTaskResult().getSuccess();
		List<Date> datesOnline = result.getOnlineDates();
		// An account with no online backups should have no index database, so a leftover one is
		// removed.
		if (datesOnline.isEmpty()) {
			log4j.debug("No archive dates available.");
			File indexDb = applicationFiles.getFile(AppFile.OLD_INDEX_DATABASE);
			if (indexDb.exists()) {
				log4j.debug("Delete old index database, since it should not exist for this account.");
				try {
					Files.deleteIfExists(indexDb.toPath());
				} catch (IOException ex) {
					SQLiteException exception = new SQLiteException("Failed to delete old index database.");
					exception.initCause(ex);
					throw exception;
				}
			}
			return Optional.absent();
		}
		return Optional.of(datesOnline.get(0));
	}

	/**
	 * Downloads the index of the last online backup and moves it to indexFile, replacing any file
	 * there. Returns false when no online backup dates exist, and throws when the download reports
	 * an error, returns no file name, or the file is missing.
	 */
	private boolean downloadIndex(File indexFile) throws SQLiteException {
		log4j.warn("Database upgrade requires a previous index");
		String s = Shortcuts.$L("B_P_Download_missing_index");
		logger.prlogWarn(s);
		logger.logWarning(s);

		Optional<Date> dateOptional = getMostRecentBackupDateForOldIndex();
		if (!dateOptional.isPresent()) {
			// No archive dates available.
			return false;
		}

		Date lastBackupDate = dateOptional.get();

		String dd_MM_yyyy = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastBackupDate);
		s = Shortcuts.$L("RECONNECT_Downloading_most_recent_index", dd_MM_yyyy);
		logger.prlog(s);

		SimpleLbpCommand downloadIndexCommand = new SimpleLbpCommand(5, null);
		downloadIndexCommand.setRequest(new ArchiveDirectoryRequest(lastBackupDate, ArchiveDirectoryFormat.IndexFile, null));
		downloadIndexCommand.setProgress(progress);
		downloadIndexCommand.setLogger(logger);
		downloadIndexCommand.doTask();

		ErrorResponse response = downloadIndexCommand.getError();
		if (response.getErrorCode() != 0) {
			throw new SQLiteException(Shortcuts.$L("RECONNECT_Index_download_error", response.interpret()));
		}

		Object downloadIndexResult = downloadIndexCommand.getResponse();
		if (downloadIndexResult == null) {
			throw new ArgumentNullException("downloadIndexResult");
		} else if (!(downloadIndexResult instanceof String)) {
			throw new IllegalStateException("Download index response object expected to be of type String. Got "
					+ downloadIndexResult.getClass().getSimpleName());
		}

		String indexFileName = (String) downloadIndexResult;
		File f = new File(indexFileName);
		if (!f.exists()) {
			throw new IllegalStateException(Shortcuts.$L("BACKUPS_Index_does_not_exist_at", f.getAbsolutePath()));
		}
		// move returned file to where it is expected by the user of this method
		try {
			// The command leaves the file at a path of its own choosing, so it is moved to where
			// the caller expects it.
			Files.move(f.toPath(), indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			SQLiteException exception = new SQLiteException("Failed to copy index file.");
			exception.initCause(ex);
			throw exception;
		}
		return true;
	}

	/**
	 * Lists all old-database directories as ROWID and path, sorted by path.
	 */
	@SuppressWarnings("unchecked")
	public IndexIterator<DirectoryIndexEntry<OldBackupDirectoryId>> getSortedDirectoryEntries()
	throws SQLiteException {
		return new TransformIndexIterator<String[], DirectoryIndexEntry<OldBackupDirectoryId>>(
				db.execStep("select ROWID, dirname from backuplistdirs order by dirname"),
				new Transform<String[], DirectoryIndexEntry<OldBackupDirectoryId>>() {
					@Override
					public DirectoryIndexEntry<OldBackupDirectoryId> transform(String[] row) {
						return new DirectoryIndexEntry<>(OldBackupDirectoryId.create(row[0]), row[1]);
					}
				});

	}

	/**
	 * Lists the non-directory items of one old-database directory sorted by name, turning the
	 * stored seconds back into milliseconds and the hex columns into MetaData and ExtraData.
	 */
	public IndexIterator<FileIndexEntry<OldBackupItemId>> getSortedFileEntries(OldBackupDirectoryId dirId)
	throws SQLiteException {
		return new TransformIndexIterator<String[], FileIndexEntry<OldBackupItemId>>(
				db.execStep(
						"select ROWID, name, uncsize, date, meta, extra "
						+ "from backuplist where dir_id=" + dirId.getId() + " and type<>4"
						+ " order by name"),
						new Transform<String[], FileIndexEntry<OldBackupItemId>>() {
							@Override
							public FileIndexEntry<OldBackupItemId> transform(String[] row) {
								return new FileIndexEntry<>(
										new OldBackupItemId(row[0]),
										row[1],
										Long.parseLong(row[2]),
										Long.parseLong(row[3]) * 1000,
										MetaData.parseHex(row[4]),
										ExtraData.parseHex(row[5]));
							}
						});
	}

	/**
	 * Returns only the item ids for the same rows and order as getSortedFileEntries.
	 */
	public IndexIterator<OldBackupItemId> getFileEntryIds(OldBackupDirectoryId dirId)
	throws SQLiteException {
		return new TransformIndexIterator<>(
				db.execStep(
						"select ROWID "
						+ "from backuplist where dir_id=" + dirId.getId() + " and type<>4"
						+ " order by name"),
						new Transform<String[], OldBackupItemId>() {
							@Override
							public OldBackupItemId transform(String[] row) {
								return new OldBackupItemId(row[0]);
							}
						});
	}

	/**
	 * Counts rows with a non-empty name, which leaves out each directory's own type 4 row.
	 */
	public long getItemCount() throws SQLiteException {
		return Long.parseLong(db.execScalar("select count(ROWID) from backuplist where name <> ''"));
	}

	/**
	 * Produces one size entry per directory, keyed by the directory's ROWID and sorted by path.
	 */
	public IndexIterator<DirectoryItemSizeEntry<OldBackupItemId>> getSortedDirectoryItemSizeEntries()
			throws SQLiteException {
		return new TransformIndexIterator<>(
				db.execStep("select ROWID, dirname from backuplistdirs order by dirname"),
				new Transform<String[], DirectoryItemSizeEntry<OldBackupItemId>>() {

					@Override
					public DirectoryItemSizeEntry<OldBackupItemId> transform(String[] row) {
						return new Sqlite2DirectoryItemSizeEntry<OldBackupItemId>(new OldBackupItemId(row[0]), row[1]);
					}
				});
	}

	/**
	 * Shared, stateless transform for both getSortedItemSizeEntries overloads, which select path
	 * or name, indexedsize, date and mask in that order.
	 */
	private static final Transform<String[], OldItemSizeEntry<OldBackupItemId>> OLD_ITEM_SIZE_ENTRY_TRANSFORM = new Transform<String[], OldItemSizeEntry<OldBackupItemId>>() {

		@Override
		public OldItemSizeEntry<OldBackupItemId> transform(String[] row) {
			return new Sqlite2OldItemSizeEntry(row[0], row[1], row[2], row[3]);
		}
	};

	/**
	 * Lists every non-directory row with its full path, sorted by that path.
	 */
	public IndexIterator<OldItemSizeEntry<OldBackupItemId>> getSortedItemSizeEntries() throws SQLiteException {
		return new TransformIndexIterator<>(

				db.execStep(
						"select "
								+ "  dirname || name as path, "
								+ "  indexedsize, "
								+ "  date, "
								+ "  backupsetlist_mask "
								+ "from backuplist f, backuplistdirs d "
								+ "where f.dir_id = d.ROWID and name <> '' "
								+ "order by path"),
				OLD_ITEM_SIZE_ENTRY_TRANSFORM);
	}

	/**
	 * Lists one directory's items by name only, sorted by name.
	 */
	public IndexIterator<OldItemSizeEntry<OldBackupItemId>> getSortedItemSizeEntries(OldBackupItemId directoryId)
			throws SQLiteException {

		return new TransformIndexIterator<>(

				db.execStep("select " + "  name, " + "  indexedsize, " + "  date, " + "  backupsetlist_mask "
						+ "from backuplist " + "where dir_id=" + directoryId.getId() + " and name <> '' "
						+ "order by name"),
				OLD_ITEM_SIZE_ENTRY_TRANSFORM);
	}

	/**
	 * Wraps a plain iterator so that close runs the given close method, which releases the
	 * underlying statement.
	 */
	private <T> IndexIteratorI<T> makeIndexIterator(final Iterator<T> adaptee, final IteratorCloseMethod closeMethod) {
		return new IndexIteratorI<T>() {

			@Override
			public void close() throws IndexException {
				closeMethod.close();
			}

			@Override
			public boolean hasNext() {
				return adaptee.hasNext();
			}

			@Override
			public T next() {
				return adaptee.next();
			}

			@Override
			public void remove() {
				adaptee.remove();
			}
		};
	}

	/**
	 * Transforms rows only as next is called, and closing the result closes the Sqlite2Iterator.
	 */
	private <T> IndexIteratorI<T> adaptItVar(final Sqlite2Iterator originalIt, final Transform<String[], T> transform) {
		return new IndexIteratorI<T>() {

			@Override
			public void close() throws IndexException {
				originalIt.close();
			}

			@Override
			public boolean hasNext() {
				return originalIt.hasNext();
			}

			@Override
			public T next() {
				return transform.transform(originalIt.next());
			}

			@Override
			public void remove() {
				originalIt.remove();
			}
		};
	}

	/**
	 * Makes the new database file reachable under the schema name newdatabase, which the insert,
	 * query and copy methods for the new backup use.
	 */
	private void attachNewDb() throws SQLiteException {
		db.execRow("attach database '" + applicationFiles.getFileName(AppFile.NEW_INDEX_DATABASE) + "' as newdatabase");
	}

	/**
	 * Returns null when there is only one backup set, so callers add no set filter.
	 */
	private Integer getBackupSetRowID(BackupSetId backupSet) throws SQLiteException {
		if (backupSet != null && hasMultipleBackupSets()) {
			return getBackupSetRowID(backupSet.getGUID().toString());
		}
		return null;
	}

	/**
	 * Returns -9999 when no row matches or the value cannot be cast, instead of null.
	 */
	private Integer getBackupSetRowID(String backupSetGUID) throws SQLiteException {
		String[] row = db.execRow("select ROWID from backupsetlist where guid = '" + backupSetGUID + "'");
		if (row != null && row.length != 0) {
			Integer result = Cast.cast(row[0], Integer.class);
			return (result != null ? result : -9999);
		}

		return -9999;
	}

	/**
	 * Determine whether the backup has multiple backup sets.
	 *
	 * @return true if more than one backup set exists, otherwise false
	 */
	private boolean hasMultipleBackupSets() {
		// Asked once and cached until shutdown resets it.
		if (hasMultipleBackupSets == null) {
			hasMultipleBackupSets = Manager.hasMultipleBackupSets();
		}

		return hasMultipleBackupSets;
	}

	/**
	 * Returns null, meaning no set filtering, when the set is null or there is only one backup
	 * set; otherwise the mask of the set's ROWID.
	 */
	private Long getBackupSetRowMask(BackupSetId backupSet) throws SQLiteException {
		if (backupSet != null && hasMultipleBackupSets()) {
			Integer id = getBackupSetRowID(backupSet);
			if (id == null) {
				return BackupSetId.MASK_ALL;
			}

			return BackupSetIdUtils.numberToMask(id);
		}

		return null;
	}

	/**
	 * With "dirname" this yields "select type, dirname || name as name,...", with null the name
	 * column stays the bare name.
	 */
	private String getSelectClause(String dir) {
		return "select "
				+ String.format(INDEX_ROW_ENTRY_FIELDS_STR, dir != null ? (dir + " || ") : "")
				+ " ";
	}

	/**
	 * Cuts a decimal value at its point before parsing, so "1234.0" gives 1234 and "12.9" gives
	 * 12; a value without a point is parsed as-is.
	 */
	long guardLongParsing(String value) {
		if (value.contains(".")) {
			if(logger.isDebugEnabled())
				logger.logWarning("Encountered non-integral sum result: " + value);
			value = value.substring(0, value.indexOf("."));
		}

		return Long.parseLong(value);
	}

	/**
	 * Checks that the active set is in backupSetIdMap, then saves the backup sets, rethrowing an
	 * IndexException as SQLiteException with the same message and stack trace.
	 */
	private void initBackupSets() throws SQLiteException {
		if (!backupSetIdMap.containsKey(activeBackupSet)) {
			throw new IllegalStateException("Active backup set not found in list of backup sets");
		}

		try {
			saveBackupSetInfo();
		} catch (IndexException e) {
			SQLiteException err = new SQLiteException(e.getMessage());
			err.setStackTrace(e.getStackTrace());
			throw err;
		}

	}

	/**
	 * Reads two columns and maps the text column's value to the integer key, for example guid to
	 * ROWID; with duplicate text the last row wins, and rows with fewer than two columns are
	 * skipped. A null text field falls back to ROWID.
	 */
	private Map<String, Integer> loadKeyMap(String table, String textField, String keyField) throws SQLiteException {
		if (textField == null) {
			textField = "ROWID";
		}

		List<String[]> data = db.exec("select " + keyField + ", " + textField + " from " + table);
		if (data == null || data.size() == 0) {
			return new HashMap<>(0);
		}

		Map<String, Integer> result = new HashMap<>(Math.min(100, data.size() * 5));
		for (String[] row : data) {
			if (row == null || row.length < 2) {
				continue;
			}

			int key = Integer.parseInt(row[0]);
			String text = row[1];

			result.put(text, key);
		}

		return result;
	}

	private void reportCouldNotConvert(Exception e) {
		log4j.error("Could not convert old index file to new database", e);
		logger.logError("Could not convert old IndexFile to new Database: " + e.getMessage());
	}

	/**
	 * Outcome of generateDbFromIndex: no index or no online backup dates gives DatabaseEmpty, a
	 * written database gives DatabaseUpgraded.
	 */
	private enum GenerateDatabaseFromIndexResult {
		DatabaseEmpty, DatabaseUpgraded
			}

	/**
	 * Close callback for makeIndexIterator, letting each caller choose what to release.
	 */
	private interface IteratorCloseMethod {
		void close() throws IndexException;
	}

	/**
	 * Finds an index file to rebuild from: the old index, else the last-backup index, else a
	 * download into the old index path. Returns DatabaseEmpty when nothing can be found or no
	 * online dates exist, and otherwise writes the database at currentDbName from the index's sets
	 * and rows.
	 */
	private GenerateDatabaseFromIndexResult generateDbFromIndex() throws SQLiteException {
		File oldIndex = applicationFiles.getFile(AppFile.OLD_INDEX);
		if (!oldIndex.exists()) {
			// check for 'last backup' index
			File lastBackupIndex = applicationFiles.getFile(AppFile.LAST_BACKUP_IDX);
			if (lastBackupIndex.exists()) {
				oldIndex = lastBackupIndex;
			} else {
				log4j.info("Old index file does not exist, downloading it from the Storage Platform.");
				if (!downloadIndex(oldIndex)) {
					return GenerateDatabaseFromIndexResult.DatabaseEmpty;
				}
			}
		}

		log4j.info("Upgrading index database");

		String s = Shortcuts.$L("B_P_Upgrading_index_database");
		logger.prlog(s);
		logger.logInfo(s);

		if (log4j.isDebugEnabled()) {
			log4j.debug("Upgrading index database from index file: " + oldIndex.getAbsolutePath());
		}

		// The date of the first online backup is stored as the last backup time of the regenerated
		// database.
		Optional<Date> lastBackupDateResult = getMostRecentBackupDateForOldIndex();
		if (!lastBackupDateResult.isPresent()) {
			return GenerateDatabaseFromIndexResult.DatabaseEmpty;
		}

		Date lastBackupDate = lastBackupDateResult.get();
		SQLiteException exception = null;
		boolean success = true;
		IndexInfo index = new DatedIndexFileInfo(oldIndex, lastBackupDate);
		long size = oldIndex.length();
		try {
			try (InputStream inputStream = new DataPackInputStream(decoupledStreamProvider.getStream(size, new FileInputStream(oldIndex)))) {
				try (IndexFileInputStream indexFileInputStream = new IndexFileInputStream(inputStream)) {
					BackupSetId[] backupSetIds = indexFileInputStream.getBackupSets();
					BackupSetId activeBackupSet = indexFileInputStream.getActiveBackupSet();

					Iterator<IndexRowEntryI> indexRowEntryIterator = indexFileInputStream.iterator();

					generateDb(lastBackupDate, backupSetIds, activeBackupSet, indexRowEntryIterator);
				}
			}
		} catch (InterruptedException | InterruptedIOException ex) {
			// Restores the interrupt flag for callers; success stays true, so an interrupted run
			// keeps the index file for a later attempt.
			Thread.currentThread().interrupt();
			log4j.info("Db generation interrupted", ex);
			exception = new SQLiteException("Db generation interrupted");
			exception.initCause(ex);
		} catch (IOException ex) {
			exception = new SQLiteException("Db generation failed");
			exception.initCause(ex);
			success = false;
		}

		// Only an I/O failure deletes the index, which forces it to be found or downloaded again
		// next time.
		if (!success) {
			try {
				index.delete(true);
			} catch (IOException ex) {
				log4j.error(String.format("Error deleting index: %s [%s]", index.getAbsolutePath(), index.getDescription()), ex);
			}
		}

		if (exception != null) {
			throw exception;
		}

		return GenerateDatabaseFromIndexResult.DatabaseUpgraded;
	}

	/**
	 * Writes into a temporary file in the DB directory and moves it over currentDbName only after
	 * every entry was written, so an interrupt or error leaves the existing file untouched.
	 */
	private void generateDb(Date date, BackupSetId[] backupSets, BackupSetId activeBackupSet,
			Iterator<IndexRowEntryI> iterator) throws SQLiteException, InterruptedException, IOException {

		Path tmpDb = Files.createTempFile(applicationFiles.getFile(AppFile.DB_DIR).toPath(), null, null);
		try (IndexDatabaseOutputStream xos = new IndexDatabaseOutputStream(applicationFiles, decoupledStreamProvider,
				indexDatabaseSettings, tmpDb.toString())) {
			xos.writeBackupSetInfo(backupSets, activeBackupSet, date.getTime());
			Thread currentThread = Thread.currentThread();
			while (iterator.hasNext() && !currentThread.isInterrupted()) {
				xos.write(iterator.next());
			}
			// Thread.interrupted clears the flag; the InterruptedException thrown here skips the
			// move below.
			if (Thread.interrupted()) {//reset the 'interrupt' status and let it be thrown
				throw new InterruptedException("Interrupted db generation");
			}
		}
		Files.move(tmpDb, Paths.get(currentDbName), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Stamps the current schema version and the client version, built from
	 * AppGlobals.VERSION_COMPONENTS with "." as separator.
	 */
	private void addVersionInfo() throws SQLiteException {
		backupPropertiesView.setSchemaVersion(VERSION.getVersionName());
		String sceVersion = Itq.from(AppGlobals.VERSION_COMPONENTS).concat(".").toString();
		backupPropertiesView.setClientVersion(sceVersion);
	}

	void applyPragmas() throws SQLiteException {
		db.execRow(pragmas);
	}

	/**
	 * Ignores a change to the current state. Listeners are copied under the lock and called
	 * outside it, so a listener can add or remove listeners during the callback, and an exception
	 * from one listener is logged without stopping the others. Entering CLOSED removes all
	 * listeners after notifying them.
	 */
	private void setState(State newState) {
		if (currentState == newState) {
			return;
		}

		currentState = newState;
		// The size check is done without the lock; it only skips the copy when no listener is
		// registered.
		if (stateChangeListeners.size() <= 0) {
			return;
		}

		final StateChangeListener[] listenerCopy;
		synchronized (stateChangeListeners) {
			listenerCopy = new StateChangeListener[stateChangeListeners.size()];
			stateChangeListeners.toArray(listenerCopy);
		}

		for (StateChangeListener listener : listenerCopy) {
			try {
				listener.onStateChange(this, newState);
			} catch (Exception e) {
				log4j.warn("Exception", e);
			}
		}

		// Listeners are cleared after the CLOSED notification, so they hear of the close but of no
		// later state.
		if (newState == State.CLOSED) {
			synchronized (stateChangeListeners) {
				stateChangeListeners.clear();
			}
		}

	}

	/**
	 * Runs the query and performs the operation on each transformed row of its
	 * result.
	 *
	 * @param sql       the query to run
	 * @param operation the operation performed on each row
	 * @param transform converts a result row for the operation
	 * @return The number of rows processed.
	 */
	public <T> int forEach(String sql, Operation<T> operation, Transform<String[], T> transform) throws IndexException {
		// count is raised before the operation runs, so a row whose operation throws is still
		// counted; the iterator is closed in finally either way.
		int count = 0;
		IndexIterator<String[]> it = db.execStep(sql);
		try {
			for (; it.hasNext();) {
				++count;
				operation.perform(transform.transform(it.next()));
			}
		} finally {
			it.close();
		}
		return count;
	}

	/**
	 * Both old-index sources read through this object, so they see whichever database is currently
	 * open.
	 */
	@Override
	public OldIndexSource getOldIndexSource() {
		return new Sqlite2OldIndexSource(this);
	}

	@Override
	public OldItemSizeSource getOldItemSizeSource() {
		return new Sqlite2OldItemSizeSource(this);
	}

	/**
	 * Closes the SQLite connection without changing currentState; shutdown adds the move to
	 * CLOSED.
	 */
	@Override
	public void close() {
		db.close();
	}
}
