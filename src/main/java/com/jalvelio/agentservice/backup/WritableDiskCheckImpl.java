/*
 * Picks a free-space checker suited to the platform and delegates to it. Windows takes precedence;
 * then Linux, when native statfs support is available; otherwise a default check that takes no
 * native free-space query.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.file.nativefs.LinuxFileNatives;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;

public class WritableDiskCheckImpl implements WritableDiskCheck {

    private UserSettings userSettings;

    public WritableDiskCheckImpl(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    private WritableDiskCheck getChecker() {
        if (OperatingSystem.isWindows()) {
            return new FreeSpaceWritableDiskCheck(userSettings, new Win32FreeSpaceCalculator());
        } else if (LinuxFileNatives.isAvailable()) {
            return new FreeSpaceWritableDiskCheck(userSettings, new LinuxFreeSpaceCalculator());
        } else {
            // no native free space query available
            return new DefaultWritableDiskCheck(userSettings);
        }
    }

    public boolean check(File dirToCheck) {
        // A new checker is built on every call, so the OS and native-availability tests run again
        // each time.
        WritableDiskCheck checker = getChecker();
        return checker.check(dirToCheck);
    }
}
