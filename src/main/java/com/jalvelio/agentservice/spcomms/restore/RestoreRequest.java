/*
 * Base for restore requests. It holds the backup set, the target directory and optional
 * ExtractOptions, and it collects the entries retrieved and the entries that failed as the restore
 * runs. Option getters fall back to fixed defaults when no options are set. Output can go to a
 * caller-supplied OutputStream instead of the directory, and each request creates its own
 * StreamObservable. Subclasses supply only the request group ID.
 */
package com.jalvelio.agentservice.spcomms.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentservice.restore.ExtHashEntry;
import com.jalvelio.agentservice.restore.StreamObservable;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class RestoreRequest extends LbpRequest
{

  private final BackupSetId backupSet;
  protected File restoreDir;
  protected boolean hotDecompress = false;
  protected ExtractOptions eoptions;
  protected List<ExtHashEntry> retrievedEntries;
  protected Set<Serializable> errorEntries;
  protected StreamObservable observable = new StreamObservable();
  protected OutputStream out;
  
  public RestoreRequest(BackupSetId bs, File restoreDir, PasswordRequestor pr)
  {
    super(pr);
    backupSet = bs;
    retrievedEntries = new ArrayList<ExtHashEntry>();
    // A TreeSet keeps error entries sorted and drops duplicates, so added entries must be mutually
    // comparable or add throws ClassCastException.
    errorEntries = new TreeSet<Serializable>();
    this.restoreDir = restoreDir;
  }
  
  public ExtractOptions getEoptions()
  {
    return this.eoptions;
  }
 
  public BackupSetId getBackupSetID()
  {
    return backupSet;
  }

  public File getRestoreDir()
  {
    return restoreDir;
  }

  public boolean isHotDecompress()
  {
    return hotDecompress;
  }

  public void setHotDecompress(boolean hotDecompress)
  {
    this.hotDecompress = hotDecompress;
  }

  public void addRetrievedEntry(ExtHashEntry entry)
  {
    retrievedEntries.add(entry);
  }
  
  public void addErrorEntry(Serializable entry)
  {
    errorEntries.add(entry);
  }

  /**
   * The iterator works directly on the set, so adding entries while iterating may make it throw
   * ConcurrentModificationException.
   */
  public Iterator<Serializable> getErrorFilesIterator()
  {
    return errorEntries.iterator();
  }
  
  public int getNumErrorEntries()
  {
    return errorEntries.size();
  }
  
  public Iterator<ExtHashEntry> getRetrievedFilesIterator()
  {
    return retrievedEntries.iterator();
  }
  
  public int getNumRetrievedEntries()
  {
    return retrievedEntries.size();
  }

  public void clearErrorEntries()
  {
    errorEntries.clear();
  }
  
  public void clearRetrievedEntries()
  {
    retrievedEntries.clear();
  }

  /**
   * Each option getter reads eoptions only when it is set; with no options, overwrite and original
   * location are false while restore permissions is true.
   */
  public boolean getOverwrite()
  {
    return this.eoptions != null ? this.eoptions.overwrite : false;
  }

  public boolean isRestorePermissions()
  {
    return this.eoptions != null ? this.eoptions.restorePermissions : true;
  }
  
  /**
   * In the child class return the appropriate Protocol ID
   * 
   * @see com.jalvelio.agentframework.spcomms.LbpRequest#getRequestGroupID()
   */
  public abstract int getRequestGroupID();

  public StreamObservable getStreamObservable()
  {
    return observable;
  }

  public OutputStream getOutputStream()
  {
    return out;
  }

  public void setOutputStream(OutputStream out)
  {
    this.out = out;
  }

  /**
   * Direct streaming depends only on whether an output stream was set, so setOutputStream(null)
   * turns it off again.
   */
  public boolean isStreamedDirect()
  {
    return this.out != null;
  }

  public boolean isToOriginalLocation()
  {
    return this.eoptions != null ? this.eoptions.original : false;
  }
  
  public ExtractOptions getExtractOptions() {
    return eoptions;
  }

  public void setExtractOptions(ExtractOptions eoptions) {
    this.eoptions = eoptions;
  }
}
