/*
 * Holds the four values passed to its constructor and returns them unchanged from the
 * UserSettingsResult getters; with no setters, they are fixed after construction.
 */
package com.jalvelio.agentservice.spcomms.backup;

import java.util.Properties;

public class UserSettingsResultImpl implements UserSettingsResult
{
  private int errorCode;
  private int responseCode;
  private boolean bypassConnection;
  private Properties userInfoProperties;
  
  /**
   * @param errorCode
   * @param responseCode
   * @param isBypassConnection
   * @param userInfoProperties
   */
  public UserSettingsResultImpl(int errorCode, int responseCode
      , boolean isBypassConnection, Properties userInfoProperties)
  {
    this.errorCode = errorCode;
    this.responseCode = responseCode;
    this.bypassConnection = isBypassConnection;
    // The Properties reference is stored as given, so later changes by its holder show through
    // getUserInfoProperties.
    this.userInfoProperties = userInfoProperties;
  }
  
  public int getErrorCode()
  {
    return errorCode;
  }

  public int getResponseCode()
  {
    return responseCode;
  }

  public boolean isBypassConnection()
  {
    return bypassConnection;
  }

  public Properties getUserInfoProperties()
  {
    return userInfoProperties;
  }

}
