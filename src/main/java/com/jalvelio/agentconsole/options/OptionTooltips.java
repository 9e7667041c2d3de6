package com.jalvelio.agentconsole.options;

import com.jalvelio.agentframework.util.Shortcuts;
import com.google.common.base.Strings;

/**
 * A common location for the tooltip texts of the option pages, giving the reason
 * why an option component is disabled.
 *
 */
public class OptionTooltips {
  public static String getTooltipText(boolean locked,
                                      boolean profiled) {
    return getTooltipText(locked, profiled, false);
  }

  public static String getTooltipText(boolean locked,
                                      boolean profiled,
                                      boolean streamingBackupEnabled) {
    // Locked takes precedence over streaming backup, which takes precedence over profiling. Null
    // means there is no reason to show.
    if(locked) {
      // An empty locked text becomes null, so no blank tooltip appears.
      return Strings.emptyToNull(Shortcuts.$S("LOCKED_Tooltip"));
    } else {
      if(streamingBackupEnabled) {
        return Shortcuts.$S("disabled_by_sb_tooltip");
      } else if(profiled) {
        return Shortcuts.$S("PROFILING_Tooltip");
      }
    }
    return null;
  }
}
