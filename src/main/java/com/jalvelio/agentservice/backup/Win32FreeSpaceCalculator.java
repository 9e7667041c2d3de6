/*
 * Reads a directory's free disk space through the Windows backup API using its absolute path.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.os.win32.BackupApi;

import java.io.File;

public class Win32FreeSpaceCalculator implements FreeSpaceCalculator {

    public long getFreeSpace(File dirToCheck) throws Exception{
        return BackupApi.getFreeDiskSpace(dirToCheck.getAbsolutePath());
    }
}
