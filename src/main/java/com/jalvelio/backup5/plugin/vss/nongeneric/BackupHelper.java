package com.jalvelio.backup5.plugin.vss.nongeneric;

import com.jalvelio.agentframework.logging.Logger;

/**
 * Hook called with each indexed path; setBackupLogger is optional, so cope without a logger.
 */
public interface BackupHelper {
  /**
   * Can be used to provide a logger to this helper, if specified. 
   */
  public void setBackupLogger(Logger l);

  
  /**
   * Do something with a node that's been indexed.
   * @param path 
   */
  public void postIndexed(String path);

}
