package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.DirectoryIndexEntry;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.FileIndexEntry;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.SelectedDirectoryId;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.TransformIndexIterator;
import com.jalvelio.agentframework.index.indexing.BatchSelectionInserter;
import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;
import com.jalvelio.agentframework.index.indexing.SelectionDirInfo;
import com.jalvelio.agentframework.index.indexing.SelectionDirInfoProvider;
import com.jalvelio.agentframework.index.opened.IdxItVarSelectedFiles;
import com.jalvelio.agentframework.index.payloadsize.DirectoryItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeEntry;
import com.jalvelio.agentframework.indexing.PathUtils;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.Index;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.sqlite.Table;
import com.jalvelio.sqlite.TableSchema;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.file.nativefs.SymLink;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;
import com.google.common.base.Supplier;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * this class directly accesses the fields of {@link IdxItVarSelectedFiles},
 * so if you change the fields in that row class, you have to check this class too.
 */
class Sqlite2SelectionView extends Sqlite2DatabaseView
{
  /**
   * Class-level logger; only calcSelectionStats writes to it.
   */
  private static Logger log4j = Logger.getLogger(Sqlite2SelectionView.class);

  private static final String SELECTED_DIRS_TABLE_NAME = "selecteddirs";

  /**
   * dirname is unique, so a directory is stored at most once and its ROWID serves as dir_id in
   * selectedfiles. lastmod holds whole seconds.
   */
  private static final TableSchema SELECTED_DIRS_TABLE_SCHEMA =
      new TableSchema(SELECTED_DIRS_TABLE_NAME, "(dirname varchar(20) unique, "
          + "lastmod long, meta varchar(10), extra varchar(10), volume_id integer)");


  private static final String SELECTED_FILES_TABLE_NAME = "selectedfiles";

  /**
   * The unique (name, dir_id) constraint decides what insertOrIgnore skips and what "insert or
   * replace" overwrites. Column order here must match the value lists built below.
   */
  private static final TableSchema SELECTED_FILES_TABLE_SCHEMA =
      new TableSchema(SELECTED_FILES_TABLE_NAME, "(name varchar(20),"
          + "size long,lastmod long,dir_id integer, incauth char(1), incmethod char(1), "
          + "meta varchar(10), extra varchar(10), volume_id integer, " + " constraint unique_file "
          + "unique (name,dir_id))");


  private final Database db;
  private final Supplier<Integer> activeVolumeId;

  private final Table selectedDirsTable;
  private final Table selectedFilesTable;

  private final Iterable<Table> tables;
  private final Iterable<Index> indexes;

  Sqlite2SelectionView(Database database, Supplier<Integer> activeVolumeId)
  {
    super("selection");
    this.db = database;
    this.activeVolumeId = activeVolumeId;

    selectedDirsTable = new Table(database, SELECTED_DIRS_TABLE_SCHEMA);
    selectedFilesTable = new Table(database, SELECTED_FILES_TABLE_SCHEMA);

    tables = Arrays.asList(new Table[] {selectedFilesTable, selectedDirsTable});

    indexes =
        Arrays.asList(new Index[] {selectedFilesTable.createIndexObject("sdirid_idx", "dir_id"),
            selectedFilesTable.createIndexObject("sname_idx", "name"),
            selectedFilesTable.createIndexObject("sdate_idx", "lastmod"),
            selectedDirsTable.createIndexObject("sdirname_idx", "dirname")});
  }

  @Override
  protected Iterable<Table> getTables()
  {
    return tables;
  }


  @Override
  protected Iterable<Index> getIndexes()
  {
    return indexes;
  }


  /**
   * Returns the ROWID of the directory row, whether newly inserted or already present.
   * lastModified is stored in seconds, so 1500 ms becomes 1.
   */
  public int addSelectionNode(String path, long lastModified, byte[] metaData, byte[] extraData)
      throws SQLiteException
  {
    // Binary data is written as a quoted hex literal, or as unquoted null so the column becomes
    // SQL NULL.
    final String meta = metaData != null ? "'" + HexConvert.binToHex(metaData) + "'" : "null";
    final String extra = extraData != null ? "'" + HexConvert.binToHex(extraData) + "'" : "null";

    String encodedPath = encodePath(path);
    int lastRowId;

    // first try to insert a dir entry; if that fails with a sql exception,
    // just query for the existing id and continue.
    try
    {
      // "insert or abort" fails on a duplicate dirname, and the catch block then reads the
      // existing ROWID.
      this.db.execRow("insert or abort into " + SELECTED_DIRS_TABLE_NAME + " values('%s',%d,%s,%s,%d)",
          encodedPath, lastModified / 1000, meta, extra,
          activeVolumeId.get());
      lastRowId = this.db.lastROWID();
    } catch (SQLiteException sEx)
    {
      // entry already exists
      lastRowId = Integer.parseInt(this.db.execRow("select ROWID from " + SELECTED_DIRS_TABLE_NAME
          + " where dirname='" + encodedPath + "'")[0]);
    }
    return lastRowId;
  }

  /**
   * @param target the link target
   * @throws IndexException
   */
  public void addSelectionLink(int dir_id, String resName, InclusionAuthority byWho,
      InclusionMethod method, String target, byte[] extraData) throws IndexException
  {
    // A link is stored as an item whose meta is the link metadata. Its size is that metadata's
    // byte length and its lastmod is the current time.
    String meta = SymLink.createMetaData(target);
    byte[] metaData = meta.getBytes();
    addSelectionItem(dir_id, resName, System.currentTimeMillis(), metaData.length, byWho, method,
        metaData, extraData);
  }

  /**
   * Inserts a file entry; an entry that already exists is left as it is.
   * 
   * @throws IndexException
   */
  public void addSelectionItem(int dir_id, String resName, long lastModified, long sizeBytes,
      InclusionAuthority byWho, InclusionMethod method, byte[] metaData, byte[] extraData)
      throws IndexException
  {
    // dir_id must be a ROWID from selecteddirs; values below 1 are rejected before any SQL is
    // built.
    if (dir_id < 1)
    {
      throw new SQLiteException("illegal dir_id");
    }

    final String meta = metaData != null ? "'" + HexConvert.binToHex(metaData) + "'" : "null";
    final String extra = extraData != null ? "'" + HexConvert.binToHex(extraData) + "'" : "null";

    // Values follow the schema order: name, size, lastmod (seconds), dir_id, incauth, incmethod,
    // meta, extra, volume_id.
    StringBuffer values =
        new StringBuffer("'").append(PathUtils.encodeString(resName)).append("',")
            .append(sizeBytes).append(',').append(lastModified / 1000).append(',').append(dir_id)
            .append(",'").append(byWho.toChar()) // inclauth
            .append("','").append(method.toChar()) // incmethod
            .append("',").append(meta) // meta
            .append(',').append(extra) // extra
            .append(',').append(Integer.toString(activeVolumeId.get())); // volume_id


    // An existing row with the same name and dir_id is kept unchanged.
    selectedFilesTable.insertOrIgnore(values);
  }


  /**
   * Every call on the returned inserter reuses one StringBuilder, so it must not be used from
   * several threads at once.
   */
  public BatchSelectionInserter getBatchSelectionInserter()
  {
    StringBuilder strBuilder = new StringBuilder();
    // Batch file inserts use "insert or replace", unlike addSelectionItem. A conflicting (name,
    // dir_id) row is deleted and reinserted, so it gets a new ROWID.
    String filesBatchSQLPrefix = strBuilder.append("insert or replace into ")
        .append(SELECTED_FILES_TABLE_NAME).append(" values('").toString();
    strBuilder.setLength(0);

    String dirsBatchSQLPrefix = strBuilder.append("insert or abort into ")
        .append(SELECTED_DIRS_TABLE_NAME).append(" values('").toString();

    return new BatchSelectionInserter()
    {
      // Only the most recently used directory is cached.
      private int lastDirId;
      private String lastDirPath = null;

      @Override
      public void addItem(int dir_id, String resFullPath, long lastModified, long sizeBytes,
          InclusionAuthority byWho, InclusionMethod method, byte[] metaData, byte[] extraData)
          throws IndexException
      {
        // The name is the part after the last backslash, e.g. "C:\a\b.txt" gives "b.txt". With no
        // backslash, lastIndexOf gives -1 + 1 = 0 and the whole string is used. The directory
        // comes from dir_id, not from this path.
        final int separatorIndex = resFullPath.lastIndexOf('\\') + 1;
        final String resName = resFullPath.substring(separatorIndex);
        final String meta = metaData != null ? "'" + HexConvert.binToHex(metaData) + "'" : "null";
        final String extra = extraData != null ? "'" + HexConvert.binToHex(extraData) + "'" : "null";

        strBuilder.setLength(0);
        strBuilder.append(filesBatchSQLPrefix) // insert into values('
            .append(PathUtils.encodeString(resName)).append("',") // NAME
            .append(sizeBytes).append(',') // SIZE
            .append(lastModified / 1000).append(',') // LASTMOD
            .append(dir_id).append(",'") // DIRID
            .append(byWho.toChar()).append("','") // INCAUTH
            .append(method.toChar()).append("',") // INCMET
            .append(meta).append(',') // META
            .append(extra).append(',') // EXTRA
            .append(activeVolumeId.get()).append(")"); // VOLID

        Sqlite2SelectionView.this.db.exec(strBuilder.toString());
      }


      // Returns -1 when no single matching row exists.
      private int queryDirId(String path) throws IndexException
      {
        final String encodedPath = encodePath(path);

        strBuilder.setLength(0);
        strBuilder.append("select ROWID from selecteddirs where dirname='").append(encodedPath)
            .append('\'');
        String[] result = Sqlite2SelectionView.this.db.execRow(strBuilder.toString());

        if (result == null || result.length != 1)
        {
          return -1;
        } else
        {
          return Integer.parseInt(result[0]);
        }
      }


      @Override
      public int addNode(String path, SelectionDirInfoProvider infoProvider) throws IndexException,
          IOException, InterruptedException
      {
        // The cache key is the encoded path, so a path with or without a trailing separator hits
        // the same entry.
        final String encodedPath = encodePath(path);

        // same dir as in the previous call: answer from the cache
        if (lastDirPath != null && lastDirPath.equals(encodedPath))
        {
          return lastDirId;
        } else
        {
          int dirId = queryDirId(path);
          if (dirId != -1) // dir was stored previously
          {
            this.lastDirPath = encodedPath;
            this.lastDirId = dirId;
            return dirId;
          }

          // else: we are going to add a new entry:
          final SelectionDirInfo info = infoProvider.get();
          final long lastModified = info.getLastModified();
          final byte[] metaData = info.getMetaData();
          final byte[] extraData = info.getExtraData();

          final String meta = metaData != null ? "'" + HexConvert.binToHex(metaData) + "'" : "null";
          final String extra = extraData != null ? "'" + HexConvert.binToHex(extraData) + "'"
              : "null";

          try
          {
            strBuilder.setLength(0);
            strBuilder.append(dirsBatchSQLPrefix) // insert into dirs values('
                .append(encodedPath).append("',") // DIRNAME
                .append(lastModified / 1000).append(',') // LASTMOD
                .append(meta).append(',') // META
                .append(extra).append(',') // EXTRA
                .append(activeVolumeId.get()).append(")"); // VOLID

            Sqlite2SelectionView.this.db.execRow(strBuilder.toString());

            // get rowid of last inserted entry and remember it for the next call
            dirId = Sqlite2SelectionView.this.db.lastROWID();
            this.lastDirPath = encodedPath;
            this.lastDirId = dirId;
            return dirId;
          } catch (SQLiteException sEx)
          {
            // the insert failed; the dir may exist by now, so look it up again
            dirId = queryDirId(path);
            if (dirId == -1)
            {
              throw new IndexException("Failed to add node: " + path);
            } else
            {
              this.lastDirPath = encodedPath;
              this.lastDirId = dirId;
              return dirId;
            }
          }
        }

      }
    };
  }

  /**
   * Stored dirnames go through encodePath, which appends File.separator when missing. This lookup
   * appends nothing, so dirName must already end with it to match.
   */
  public int querySelectionDir(String dirName) throws SQLiteException
  {
    createIndexes();
    String query =
        "select ROWID from " + SELECTED_DIRS_TABLE_NAME + " where dirname='"
            + PathUtils.encodeString(dirName) + "'";
    String[] row = this.db.execRow(query);
    if (row == null)
    {
      return -1;
    } else
    {
      return Integer.parseInt(row[0]);
    }
  }

  public int querySelectionFile(String fileName, int dir_id) throws SQLiteException
  {
    createIndexes();
    String query =
        "select ROWID from " + SELECTED_FILES_TABLE_NAME + " where " + "dir_id=" + dir_id
            + " and name='" + PathUtils.encodeString(fileName) + "'";
    String[] row = this.db.execRow(query);
    if (row == null)
    {
      return -1;
    } else
    {
      return Integer.parseInt(row[0]);
    }
  }



  /**
   * Counts over the whole table; removeSelectedSubtree takes before and after values to get
   * deltas.
   */
  private int countSelectedDirs() throws SQLiteException
  {
    return Integer.parseInt(this.db.exec("select count(*) from selecteddirs").get(0)[0]);
  }

  private int countSelectedFiles() throws SQLiteException
  {
    return Integer.parseInt(this.db.exec("select count(*) from selectedfiles").get(0)[0]);
  }

  /**
   * A null path covers the whole selection. Otherwise the path works as a prefix, covering the
   * directory itself and every dirname below it.
   */
  public SelectionStats calcSelectionStats(String path) throws IndexException
  {
    // TODO optimize this.
    log4j.debug("Calculating selection stats.");
    createIndexes();

    String xtraSql = "";
    if (path != null)
    {
      xtraSql = " where sd.dirname like '" + encodePath(path) + "%'";
    }

    // The left join yields a row with a null name for directories without files. count(sf.name)
    // skips those, so empty directories add nothing to the file count.
    String[] s1 = db.execRow("select count(sd.dirname) from selecteddirs sd" + xtraSql);
    String[] s2 =
        db.execRow("select count(sf.name), sum (sf.size) from "
            + "selecteddirs sd left join selectedfiles sf on " + "(sd.ROWID = sf.dir_id) " + xtraSql);

    // the sum may come back as a floating point value, e.g. s2[1] = 6.7783005270313E13
    long totalSize;
    final String sizeStr = s2[1];
    // sum returns null when no file rows match, which gives a total of 0.
    if (sizeStr == null)
    {
      totalSize = 0;
    } else if (sizeStr.contains("."))
    {
      // BigDecimal accepts E-notation: 6.7783005270313E13 becomes 67783005270313, and any fraction
      // is truncated.
      totalSize = new BigDecimal(sizeStr).longValue();
    } else
    {
      totalSize = Long.parseLong(sizeStr);
    }

    return new SelectionStats(Integer.parseInt(s1[0]), Integer.parseInt(s2[0]), totalSize);

  }


  /**
   * Appends File.separator when the raw path does not already end with it, e.g. "C:\data" becomes
   * encoded "C:\data" + "\". An empty path throws StringIndexOutOfBoundsException.
   */
  private String encodePath(String path)
  {
    return PathUtils.encodeString(path)
        + (path.charAt(path.length() - 1) == File.separatorChar ? "" : File.separator);
  }

  /**
   * If the fullPath denotes a directory and isDir is true, this method will look for the directory
   * in selecteddirs and delete the according entry in selectedfiles if name='' (name='' is the
   * identifier for a selection node entry in selectedfiles). Afterwards the dir-entry in
   * selecteddirs is deleted as well.
   * 
   * If the fullPath denotes a file and isDir is false, this method will look for the respective
   * file in selectedfiles and delete the entry if found.
   * 
   * @param fullPath
   * @param isDir
   * @throws SQLiteException
   */
  public void removedSelectedPath(String fullPath, boolean isDir) throws SQLiteException
  {
    createIndexes();
    String dir;

    if (isDir)
    { // removed node is a directory ..
      fullPath = encodePath(fullPath);
      dir = fullPath;
    } else
    { // not a directory, maybe a file ...
      fullPath = PathUtils.encodeString(fullPath);
      // The directory part keeps its trailing backslash, so "C:\a\b.txt" gives dir "C:\a\" to
      // match stored dirnames. With no backslash, dir is empty.
      dir = fullPath.substring(0, fullPath.lastIndexOf('\\') + 1);
    }

    String[] row =
        db.execRow(String.format("select ROWID from %s where dirname='%s'",
            SELECTED_DIRS_TABLE_NAME, dir));

    if (row == null)
    {
      return; // unknown dir, nothing to remove
    }

    // Kept as the ROWID text and spliced directly into the where clauses below.
    final String dir_id = row[0];

    // first. delete all selectedFiles with name='' and dir_id='dir_id'
    boolean deleteDirEntry = false;
    StringBuffer whereClause;
    if (isDir)
    {
      // Only the node entry (name='') is removed here. Files with other names under this dir_id
      // stay and end up referring to a deleted directory row.
      whereClause = new StringBuffer().append("dir_id = ").append(dir_id).append(" and name=''");
      selectedFilesTable.deleteFromWhere(whereClause);
      deleteDirEntry = true;

    } else
    {
      whereClause =
          new StringBuffer().append("dir_id = ").append(dir_id).append(" and name='")
              .append(fullPath.substring(fullPath.lastIndexOf('\\') + 1)).append('\'');
      selectedFilesTable.deleteFromWhere(whereClause);
    }

    // second. IF deleteDirEntry = true (that means we deleted the directory
    // entry in selectedfiles),
    // we drop the corresponding directory entry in selecteddirs also.
    if (deleteDirEntry)
    {
      whereClause = new StringBuffer().append("ROWID = ").append(dir_id);
      selectedDirsTable.deleteFromWhere(whereClause);
    }

  }


  /**
   * deletes all entries from {@link Sqlite2SelectionView#SELECTED_FILES_TABLE_NAME} and
   * {@link Sqlite2SelectionView#SELECTED_DIRS_TABLE_NAME}, if their path is located beneath
   * subTreeRootFullPath (including itself). return statistics about how many directories and files
   * have been deleted and the sum of the deleted files size in bytes.
   * 
   * @param subTreeRootFullPath path of the subtree root, gets encoded with {@link PathUtils}
   * @return statistics about how many directories and files have been deleted and the sum of the
   *         deleted files size in bytes.
   */
  public SelectionStats removeSelectedSubtree(String subTreeRootFullPath) throws SQLiteException
  {
    // If the root itself is not a stored directory, zero stats are returned, even when directories
    // below it are stored.
    createIndexes();
    subTreeRootFullPath = encodePath(subTreeRootFullPath);

    String dirIdStr =
        db.execScalar("select ROWID from %s where dirname='%s'", SELECTED_DIRS_TABLE_NAME,
            subTreeRootFullPath);
    if (dirIdStr == null)
    {
      return new SelectionStats(0, 0, 0);
    }

    // remember the counts before deleting, for the statistics
    int filesBefore = countSelectedFiles();
    int dirsBefore = countSelectedDirs();

    // first delete all subtree dirs, including the select node itself,
    // the according files get deleted later by dropping all
    // orphaned selectedfiles ...
    selectedDirsTable
        .deleteFromWhere(new StringBuffer().append("substr(dirname, 1, length('")
            .append(subTreeRootFullPath).append("')) = '").append(subTreeRootFullPath)
            .append("'"));

    // second, we need to know the sum all deleted file sizes, then drop all orphaned files.
    StringBuffer whereClause =
        new StringBuffer().append("dir_id not in (select ROWID from ")
            .append(SELECTED_DIRS_TABLE_NAME).append(')');
    // The size must be summed before the delete below removes the rows.
    String sizeStr =
        db.execScalar("select sum(size) from %s where %s", SELECTED_FILES_TABLE_NAME, whereClause);
    long size = 0;
    if (sizeStr != null)
    {
      size = sizeStr.contains(".") ? new BigDecimal(sizeStr).longValue() : Long.parseLong(sizeStr);
    }

    selectedFilesTable.deleteFromWhere(whereClause);

    return new SelectionStats(dirsBefore - countSelectedDirs(), filesBefore - countSelectedFiles(),
        size);
  }

  /**
   * Iterates all selected files, ordered by size, largest first.
   */
  public Iterator<IdxItVarSelectedFiles> getSelectedFiles() throws IndexException
  {
    // The inner join drops files whose directory row is gone. absname concatenates dirname, which
    // ends with a separator, and name.
    createIndexes();

    // @formatter:off
    return Itq.from(
        new Sqlite2Iterator(this.db, // pass exception from query
            "select dirname || name as absname, dirname, name, size, sf.lastmod, incauth, "
                + "incmethod from selectedfiles sf, selecteddirs sd where sf.dir_id = sd.ROWID "
                + "order by size desc"))
        .cast(String[].class)
        .select(new Transform<String[], IdxItVarSelectedFiles>()
        {
      @Override
      public IdxItVarSelectedFiles transform(String[] input)
      {
        IdxItVarSelectedFiles result = new IdxItVarSelectedFiles();

        result.fullPath = input[0];
        result.parentPath = input[1];
        result.name = input[2];
        result.sizeBytes = Long.parseLong(input[3]);
        // Stored seconds are scaled back to milliseconds, so sub-second precision is lost: 1234567
        // ms comes back as 1234000.
        result.lastModified = Long.parseLong(input[4]) * 1000;
        // An empty or null flag maps to a blank character.
        result.inclusionAuthority =
            (input[5] == null || (input[5]).length() <= 0) ? ' ' : input[5].charAt(0);
        result.inclusionMethod =
            (input[6] == null || (input[6]).length() <= 0) ? ' ' : input[6].charAt(0);
        return result;
      }
    })
    .iterator();
    // @formatter:on
  }

  /**
   * Ordered by the text of dirname. The ROWID string becomes the directory id.
   */
  public IndexIterator<DirectoryIndexEntry<SelectedDirectoryId>> getSortedDirectoryEntries()
      throws SQLiteException
  {
    createIndexes();
    return new TransformIndexIterator<>(
        db.execStep("select ROWID, dirname, lastmod, meta, extra from selecteddirs order by dirname"),
        new Transform<String[], DirectoryIndexEntry<SelectedDirectoryId>>()
    {
      @Override
      public DirectoryIndexEntry<SelectedDirectoryId> transform(String[] row)
      {
        return new DirectoryIndexEntry<SelectedDirectoryId>(new SelectedDirectoryId(row[0]), row[1],
            Long.parseLong(row[2]) * 1000, MetaData.parseHex(row[3]), ExtraData.parseHex(row[4]));
      }

    });
  }

  public IndexIterator<FileIndexEntry<SelectedItemId>> getSortedFileEntries(
      SelectedDirectoryId dirId) throws SQLiteException
  {
    createIndexes();
    // Lists the files of one directory ordered by name, including any name='' node entry.
    return new TransformIndexIterator<>(db.execStep("select ROWID, name, size, lastmod, "
        + "meta, extra from selectedfiles where dir_id=" + dirId.getId() + " order by name"),
        new Transform<String[], FileIndexEntry<SelectedItemId>>()
    {
      @Override
      public FileIndexEntry<SelectedItemId> transform(String[] row)
      {
        return new FileIndexEntry<SelectedItemId>(new SelectedItemId(row[0]), row[1],
            Long.parseLong(row[2]), Long.parseLong(row[3]) * 1000, MetaData.parseHex(row[4]),
            ExtraData.parseHex(row[5]));
      }
    });
  }

  /**
   * Counts every selectedfiles row, including node entries and rows whose directory is gone.
   */
  public long getItemCount() throws SQLiteException
  {
    return Long.parseLong(db.execScalar("select count(ROWID) from selectedfiles"));
  }

  public IndexIterator<NewItemSizeEntry<SelectedItemId>> getSortedItemSizeEntries()
      throws SQLiteException
  {
    createIndexes();
    // Ordered by the joined full path, so files come in path order across directories.
    String sql =
        "select dirname || name as selectedPath, size, sf.lastmod "
            + "from selectedfiles sf, selecteddirs sd where sf.dir_id = sd.ROWID "
            + "order by selectedPath";
    return new TransformIndexIterator<>(db.execStep(sql),
        new Transform<String[], NewItemSizeEntry<SelectedItemId>>()
    {
      @Override
      public NewItemSizeEntry<SelectedItemId> transform(String[] row)
      {
        // lastmod is passed on as the raw seconds string from the row.
        return new Sqlite2NewItemSizeEntry(row[0], Long.parseLong(row[1]), row[2]);
      }

    });
  }

  public IndexIterator<DirectoryItemSizeEntry<SelectedItemId>> getSortedDirectoryItemSizeEntries()
      throws SQLiteException
  {
    createIndexes();
    return new TransformIndexIterator<>(
        db.execStep("select ROWID, dirname from selecteddirs order by dirname"),
        new Transform<String[], DirectoryItemSizeEntry<SelectedItemId>>()
    {
      @Override
      public DirectoryItemSizeEntry<SelectedItemId> transform(String[] row)
      {
        return new Sqlite2DirectoryItemSizeEntry<>(new SelectedItemId(row[0]), row[1]);
      }

    });
  }

  public IndexIterator<NewItemSizeEntry<SelectedItemId>> getSortedItemSizeEntries(SelectedItemId directoryId)
      throws SQLiteException
  {
    createIndexes();
    return new TransformIndexIterator<>(db.execStep("select name, size, lastmod from selectedfiles "
        + "where dir_id=" + directoryId.getId() + " order by name"),
        new Transform<String[], NewItemSizeEntry<SelectedItemId>>()
    {
      @Override
      public NewItemSizeEntry<SelectedItemId> transform(String[] row)
      {
        // Same row layout as the joined variant, but row[0] is the bare file name.
        return new Sqlite2NewItemSizeEntry(row[0], Long.parseLong(row[1]), row[2]);
      }

    });
  }
}
