/*
 * Runs one user-settings exchange synchronously. It builds a UserSettingsRequest and runs it
 * through a SimpleLbpCommand that carries the constructor's logger. It then copies the command's
 * error and response codes, its bypass flag and the properties read back from the request into a
 * new UserSettingsResultImpl.
 */
package com.jalvelio.agentservice.spcomms.backup;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;

import java.util.Properties;

public class BackupSpFacadeImpl implements BackupSpFacade
{
  private final Logger logger;
  
  public BackupSpFacadeImpl(final Logger logger) {
    this.logger = logger;
  }
  
  public UserSettingsResult getSettings() throws InterruptedException {
    UserSettingsRequest request = new UserSettingsRequest(-1);
    SimpleLbpCommand lbpCommand = new SimpleLbpCommand( 10, null);
    lbpCommand.setRequest(request);
    lbpCommand.setLogger(logger);
    // The codes, bypass flag and properties are read only after this call returns. Any
    // InterruptedException it throws propagates out of getSettings.
    lbpCommand.doCommand();
    int errorCode = lbpCommand.getError().getErrorCode();
    int responseCode = lbpCommand.getError().getResponseCode();
    boolean bypassConnection = lbpCommand.isBypassConnection();
    Properties userInfoProperties = request.getUserInfoProperties();
    UserSettingsResult userSettingsResult = new UserSettingsResultImpl(errorCode, responseCode
        , bypassConnection, userInfoProperties);
    return userSettingsResult;
  }
}
