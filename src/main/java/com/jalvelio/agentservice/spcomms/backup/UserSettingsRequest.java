/*
 * Asks for account settings under request group 10, taking its password requestor from the Manager
 * singleton's client factory and carrying a backup size.
 */
package com.jalvelio.agentservice.spcomms.backup;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.spcomms.LbpRequest;

/**
 * Requests the settings relevant to the account
 */
public class UserSettingsRequest extends LbpRequest
{
  private long backupSize = -1;

  public UserSettingsRequest(long backupSize)
  {
    super(Manager.getInstance().getClientFactory().getPasswordRequestor(null));
    this.backupSize = backupSize;
  }

  public int getRequestGroupID() {
    return 10;
  }

  public long getBackupSize() {
    return backupSize;
  }
}
