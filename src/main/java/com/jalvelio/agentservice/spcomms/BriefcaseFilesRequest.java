package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentservice.brc.HashFile;
import com.jalvelio.agentservice.spcomms.restore.ArchiveFilesRequest;

import java.io.File;

/**
 * An archive file request that reports request group 3. Its construction is otherwise that of
 * ArchiveFilesRequest.
 */
public class BriefcaseFilesRequest extends ArchiveFilesRequest {

  public BriefcaseFilesRequest(BackupSetId backupSet, HashFile files, File restoreDir, PasswordRequestor requestor) {
    super(backupSet, files, restoreDir, requestor);
  }

  @Override
  public int getRequestGroupID() {
    return 3;
  }

}
