package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.itql.CloseIterator;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Indexes the WindowsImageBackup folder into the backup
 * itemization.
 *
 * 
 */
public class Indexer {

  private final Sqlite2SelectionIndexingStore model;
  private final File dirToIndex;
  private int fileCount;
  private int dirCount;

    private long totalSizeBytes;

  /**
   * Constructor
   * @param dirToIndex Directory to index
   * @param indexModel Backup itemization database
   */
  public Indexer(File dirToIndex, Sqlite2SelectionIndexingStore indexModel) {
    if (dirToIndex == null)
      throw new ArgumentNullException("dirToIndex");
    if (indexModel == null)
      throw new ArgumentNullException("indexModel");
    this.dirToIndex = dirToIndex;
    this.model = indexModel;
  }

  /**
   * Performs indexing
   * @throws IndexException 
   * @throws IOException 
   */
  public void index() throws IndexException, IOException {
    // A missing dump root is reported as FileNotFoundException, which the caller catches as an
    // IOException.
    if (!dirToIndex.isDirectory())
      throw new FileNotFoundException(String.format(
        "WSB dump directory [%s] not found", dirToIndex.getAbsolutePath()));
    indexDir(dirToIndex.getAbsolutePath());
  }

  /**
   * Called by {@code index} - indexes dir, then goes into subdirs.
   * @param absolutePath
   * @throws IOException 
   * @throws IndexException
   */
  private void indexDir(String absolutePath) throws IOException, IndexException {
    long lastModified = new File(absolutePath).lastModified();
    // Each folder is registered as a location, and its files are attached to the returned id.
    int rootDirId = model.addSelectionLocation(absolutePath, lastModified, null, null);
    ++dirCount;
    // Subfolders are collected and visited after this iterator is closed, so only one listing is
    // open at a time.
    List<String> dirs = new LinkedList<String>();
    CloseIterator<FileInfo> it = null;
    try {
      it = DirIteratorFactory.create(absolutePath);
      
      for (FileInfo f : Itq.from(it)) {
        if (f.isDirectory()) {
          dirs.add(f.getPath());
        }
        else {
          final File file = new File(f.getPath());
          model.addSelectionResource(
            rootDirId,
            f.getFileName(),
            file.lastModified(),
            f.getFileSize(),
            InclusionAuthority.USER,
            InclusionMethod.SPECIFIC_INCLUDE,
            null,
            null);
          ++fileCount;
          // Sums sizes as long so dumps above 2 GB do not overflow.
          totalSizeBytes += f.getFileSize();
        }
      }
    }
    catch (FileNotFoundException e) {
      // skip directories that cannot be listed
    }
    finally {
      if (it != null)
        it.close();
    }
    for (String subdir : dirs) {
      indexDir(subdir);
    }
  }

  /**
   * Returns number of files indexed
   * @return
   */
  public int getFileCount() {
    return fileCount;
  }
  
  /**
   * Returns number of directories indexed
   * @return
   */
  public int getDirCount() {
    return dirCount;
  }

    /**
     * Returns total size of files indexed
     * @return
     */
    public long getTotalSizeBytes() {
	return totalSizeBytes;
    }
}
