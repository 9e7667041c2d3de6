/*
 * Decides whether a directory's disk has enough free space by comparing a measured free-space
 * figure against a user-configured threshold in megabytes. The injected calculator does the
 * measuring, and any failure there counts as not writable.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.File;

import org.apache.log4j.Logger;

public class FreeSpaceWritableDiskCheck implements WritableDiskCheck {

    private static final Logger log = Logger.getLogger(FreeSpaceWritableDiskCheck.class);

    private UserSettings userSettings;
    private FreeSpaceCalculator freeSpaceCalculator;

    public FreeSpaceWritableDiskCheck(UserSettings userSettings, FreeSpaceCalculator freeSpaceCalculator) {
        this.userSettings = userSettings;
        this.freeSpaceCalculator = freeSpaceCalculator;
    }

    public boolean check(File dirToCheck) {
        long freeSpace;
        try {
            // Any exception from the calculator is caught, logged and turned into false, so a disk
            // that cannot be measured fails the check.
            freeSpace = freeSpaceCalculator.getFreeSpace(dirToCheck);
        } catch (Exception ex) {
            log.warn("Failed to calculate free space.", ex);
            return false;
        }
        int threshold = UserSetting.BACKUP_FREESPACE_THRESHOLD.getInt(userSettings);
        // The threshold is scaled by 1024 * 1024; the long literals stop int overflow for
        // thresholds above 2047. For example, 500 gives 524,288,000, and anything below that
        // fails.
        if(freeSpace < threshold * 1024L * 1024L) {
            return false;
        }
        return true;
    }
}
