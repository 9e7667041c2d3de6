/*
 * Looks up both values in the injected settings at each call instead of copying them at
 * construction; PayloadRetryController sleeps for the delay value, so it is in milliseconds.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;

public class PayloadReconnectionSettingsImpl implements PayloadReconnectionSettings {
  private Settings settings;

  public PayloadReconnectionSettingsImpl(Settings settings) {
    this.settings = settings;
  }

  @Override public int getRetryCount() {
    return settings.getInt(UserSetting.BACKUP_MAX_RETRY);
  }

  @Override public int getRetryDelay() {
    return settings.getInt(UserSetting.CONNECTION_RETRIES_DELAY);
  }
}
