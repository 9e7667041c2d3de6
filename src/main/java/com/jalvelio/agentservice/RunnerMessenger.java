/*
 * Records a localized message and its severity in the user settings. setRunnerMsg resolves the key
 * through the message bundle, writes level, text and current time, then saves. An IOException is
 * logged and not rethrown, so callers cannot tell whether the save succeeded.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;

import java.io.IOException;

import org.apache.log4j.Logger;

public class RunnerMessenger 
{
  private static final Logger log = Logger.getLogger(RunnerMessenger.class);
  
  private final MessageBundle messages;
  private final UserSettingsManager userSettingsManager;
  
  public RunnerMessenger(MessageBundle resMessages, UserSettingsManager userSettingsManager)
  {
    this.messages = resMessages;
    this.userSettingsManager = userSettingsManager;
  }

  public enum Level 
  {
    /**
     * The numeric value, not the constant's name, is what gets stored in the level setting.
     */
    NONE(0),
    INFO(1),
    WARNING(2),
    ERROR(3);
    
    private final int value;
    
    private Level(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  }
  
  public void setRunnerMsg(Level level, String key)
  {
    try 
    {
      // The guard avoids building the message string when debug logging is off.
      if (log.isDebugEnabled()) 
      {
        log.debug("Saving runner message " + key + " (" + level + ")");
      }
      // All three values are set on the same settings object before a single save, so they are
      // persisted together.
      UserSettings userSettings = userSettingsManager.getUserSettings();
      UserSetting.RUNNER_MESSAGE_LEVEL.setValue(userSettings, level.getValue());
      UserSetting.RUNNER_MESSAGE_TEXT.setValue(userSettings, messages.getString(key));
      UserSetting.RUNNER_MESSAGE_TIMESTAMP.setValue(userSettings, System.currentTimeMillis());
      userSettingsManager.saveUserSettings();
    }
    catch (IOException ex)
    {
      log.error("Failed to update runner message: " + ex.getMessage(), ex);
    }
  }
}
