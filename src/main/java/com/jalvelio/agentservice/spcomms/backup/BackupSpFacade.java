package com.jalvelio.agentservice.spcomms.backup;

/**
 * Implementations may throw InterruptedException, so callers must handle or propagate it.
 */
public interface BackupSpFacade
{
  /**
   * Get the user settings
   * @return UserSettingsResult will not be <code>null</code>
   * @throws InterruptedException
   */
  UserSettingsResult getSettings() throws InterruptedException;
}
