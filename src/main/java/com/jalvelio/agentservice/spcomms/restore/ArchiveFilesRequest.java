/*
 * Extends RestoreRequest with a HashFile that setHashFile can replace after construction, and
 * reports request group 1.
 */
package com.jalvelio.agentservice.spcomms.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentservice.brc.HashFile;

import java.io.File;

public class ArchiveFilesRequest extends RestoreRequest
{
  private HashFile hashFile;
  
  public ArchiveFilesRequest(BackupSetId bs, HashFile hashFile, File restoreDir, PasswordRequestor pr)
  {
    super(bs, restoreDir, pr);
    this.hashFile = hashFile;
  }

  public HashFile getHashFile()
  {
    return hashFile;
  }

/**
 * Replacing the hash file after the request is handed on changes what getHashFile returns to later
 * readers.
 */
public void setHashFile(HashFile hashFile) {
	this.hashFile = hashFile;
}

/**
   * @see com.jalvelio.agentframework.spcomms.LbpRequest#getRequestGroupID()
   */
  public int getRequestGroupID()
  {
    return 1;
  }
  
}
