/*
 * Configures a connection step by step through setters and then produces it with build, which may
 * fail with the reflective instantiation exceptions listed.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentframework.spcomms.SpTransferListener;
import com.jalvelio.util.stream.Progress;

public interface SpConnectionBuilder {

  void setRequestType(SpRequestType type);

  void setLogger(Logger logger);

  void setShowProgress(boolean showProgress);

  void setClientCallback(SpTransferListener clientCallback);

  void setTotalProgress(Progress totalProgress);

  void setCurrentProgress(Progress currentProgress);

  void setStatistics(BackupStats statistics);

  /**
   * Setters should be called before build, since build reads the configured values.
   */
  SpConnectionI build() throws InstantiationException, IllegalAccessException;
}
