/*
 * Immutable holder for the results of one login reply: the parsed account settings, a map of
 * profiled settings, the account settings as Properties, and the raw reply XML. The map and
 * Properties are stored as passed, so changes made through them are seen by every holder.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentservice.spcomms.account.AccountSettings;

import java.util.Map;
import java.util.Properties;

public class AsLoginResponse {
  private final AccountSettings accountSettings;
  private final Map<String,Object> profiledSettings;
  private final String replyXml;
  private final Properties accountSettingsProperties;

  /**
   * Argument order differs from field order: the Properties come before the reply XML.
   */
  public AsLoginResponse(final AccountSettings accountSettings, final Map<String, Object> profiledSettings,
      final Properties accountSettingsProperties, final String replyXml) {
    this.accountSettings = accountSettings;
    this.profiledSettings = profiledSettings;
    this.replyXml = replyXml;
    this.accountSettingsProperties = accountSettingsProperties;
  }

  public AccountSettings getAccountSettings() {
    return accountSettings;
  }

  public Map<String, Object> getProfiledSettings() {
    return profiledSettings;
  }

  public String getReplyXml() {
    return replyXml;
  }

  public Properties getAccountSettingsProperties() {
    return accountSettingsProperties;
  }


}
