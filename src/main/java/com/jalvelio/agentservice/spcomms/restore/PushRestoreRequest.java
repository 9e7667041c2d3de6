/*
 * Extends RestoreRequest with mutable state for a pushed restore: the restore date, the extract
 * path, the last index entry and a resume position, under request group 10. The date and extract
 * path come from the constructor, and the date can be replaced later. The last entry and resume
 * position start as null and 0 until they are set.
 */
package com.jalvelio.agentservice.spcomms.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;

import java.io.File;
import java.util.Date;

/**
 * Request to begin a pushed restore.
 */
public class PushRestoreRequest extends RestoreRequest
{
  private Date restoreDate;
  private IndexRowEntryI lastEntry;
  private long lastResumePos;
  private String extractPath;
  

  /**
   * Cstrct
   * 
   * @param bs
   * @param restoreDate
   * @param restoreDir
   * @param pr
   * @param extractPath
   */
  public PushRestoreRequest(BackupSetId bs, Date restoreDate, File restoreDir
      , PasswordRequestor pr, String extractPath)
  {
    super(bs, restoreDir, pr);
    this.restoreDate = restoreDate;
    this.extractPath = extractPath;
  }

  public void setRestoreDate(Date restoreDate)
  {
    this.restoreDate = restoreDate;
  }

  public Date getRestoreDate()
  {
    return restoreDate;
  }

  /**
   * Returns the inherited restoreDir field, the same value the base getter gives.
   */
  public File getRestoreDir()
  {
    return restoreDir;
  }

  public String getExtractPath()
  {
    return extractPath;
  }

  public int getRequestGroupID()
  {
    return 10;
  }

  public IndexRowEntryI getLastEntry()
  {
    return lastEntry;
  }

  public void setLastEntry(IndexRowEntryI lastEntry)
  {
    this.lastEntry = lastEntry;
  }

  public long getLastResumePos()
  {
    return lastResumePos;
  }

  public void setLastResumePos(long lastResumePos)
  {
    this.lastResumePos = lastResumePos;
  }
}
