package com.jalvelio.agentconsole.options;

import com.jalvelio.agentconsole.options.controls.OptionControl;
import com.jalvelio.agentframework.settings.UserSetting;

/**
 * Connects user settings to the option controls that edit them.
 *
 */
public interface OptionControlRegistrar {
  /**
   * Register a user setting to an option control object.
   *
   * @param userSetting The user setting to get updated on control changes.
   * @param control The control to make update the user setting.
   */
  public void registerOptionControl(UserSetting userSetting, OptionControl control);
}
