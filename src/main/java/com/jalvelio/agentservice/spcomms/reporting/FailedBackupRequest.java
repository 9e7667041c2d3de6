package com.jalvelio.agentservice.spcomms.reporting;

import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.spcomms.LbpRequest;

/**
 * <code>FailedBackupRequest</code> sent by all clients in the event a backup fails
 * 
 */
public class FailedBackupRequest  extends LbpRequest
{
  private BackupAnalysisI analysis;
  
  /**
   * Cstrct
   * @param analysis
   */
  public FailedBackupRequest(BackupAnalysisI analysis)
  {
    // Needs the global Manager singleton and its client factory at construction time.
    super(Manager.getInstance().getClientFactory().getPasswordRequestor(null));
    this.analysis = analysis;
  }

  public int getRequestGroupID()
  {
    // Group 11 is used by no other request in these classes.
    return 11;
  }

  public BackupAnalysisI getAnalysis()
  {
    return analysis;
  }

}
