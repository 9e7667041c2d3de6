package com.jalvelio.agentservice.throttling;

/**
 * Throttling for backup operations. Encapsulates the bahaviour behind the <i>backup priority</i> and <i>backup thread background mode</i> user settings. Only a sequence <i>dip</i>,<i>...</i>,<i>up</i> has any effect.
 * @see com.jalvelio.agentframework.settings.UserSetting#BACKUP_PRIORITY
 * @see com.jalvelio.agentframework.settings.UserSetting#BACKUP_THREADING_BACKGROUND
 */
public interface PriorityControl {

    /**
     * Lowers priority for the work that follows and returns whether it is now lowered.
     */
    boolean dip();

    /**
     * Undoes an earlier successful dip.
     */
    void up();

}
