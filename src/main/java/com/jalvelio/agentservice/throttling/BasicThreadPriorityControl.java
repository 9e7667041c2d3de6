/*
 * Lowers the calling thread's Java priority to the BACKUP_PRIORITY user setting on dip() and puts
 * it back on up(). A flag makes repeated dip() calls no-ops and makes up() do nothing unless a dip
 * happened. Both calls act on Thread.currentThread(), so up() has to run on the thread that
 * dipped.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.exceptions.ArgumentNullException;

public class BasicThreadPriorityControl implements PriorityControl {

    private final UserSettings userSettings;
    private int defaultPriority = 5;
    private boolean dipped = false;

    public BasicThreadPriorityControl(UserSettings userSettings) {
        if (userSettings == null) {
            throw new ArgumentNullException("userSettings");
        }

        this.userSettings = userSettings;
        defaultPriority = Thread.currentThread().getPriority(); // Probably 5 by default
    }

    public boolean dip() {
        if ( dipped ) {
            return true;
        }

        // Captured again here, not only in the constructor, so up() returns to the priority in
        // effect just before this dip.
        defaultPriority = Thread.currentThread().getPriority(); // Probably 5 by default
        // Thread.setPriority rejects values outside Thread.MIN_PRIORITY..MAX_PRIORITY with
        // IllegalArgumentException, leaving dipped false.
        Thread.currentThread().setPriority( UserSetting.BACKUP_PRIORITY.getInt(userSettings) );

        dipped = true;
        return dipped;
    }

    public void up() {
        if ( !dipped ) {
            return;
        }

        Thread.currentThread().setPriority( defaultPriority );

        dipped = false;
    }

}
