/*
 * Gates a parent PriorityControl on the BACKUP_THREADING_BACKGROUND setting: dip() forwards to the
 * parent only when the setting is true, and up() forwards only after a parent dip succeeded.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

public class ConditionalPriorityControl implements PriorityControl {

    private final UserSettings userSettings;
    private final PriorityControl parent;
    private boolean dipped = false;

    public ConditionalPriorityControl(UserSettings userSettings, PriorityControl parent) {
        this.userSettings = userSettings;
        this.parent = parent;
    }

    public boolean dip() {
        // Short-circuit: with the setting false, the parent is never asked to dip and dipped keeps
        // its previous value.
        if ( UserSetting.BACKUP_THREADING_BACKGROUND.getBoolean(userSettings) && parent.dip() ) {
            dipped = true;
        }

        return dipped;
    }

    public void up() {
        if ( !dipped ) {
            return;
        }

        parent.up();
    }

}
