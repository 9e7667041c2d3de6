/*
 * Read-only view of a settings exchange's codes, bypass flag and properties.
 */
package com.jalvelio.agentservice.spcomms.backup;

import java.util.Properties;

public interface UserSettingsResult
{

  int getErrorCode();

  int getResponseCode();
  
  boolean isBypassConnection();

  Properties getUserInfoProperties();

}
