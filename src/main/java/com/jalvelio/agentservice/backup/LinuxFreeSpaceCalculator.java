/*
 * Measures free space on Linux through a native statfs call on the directory's absolute path.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.util.file.nativefs.LinuxFileNatives;
import com.jalvelio.util.file.nativefs.StatFsStruct;

import java.io.File;

public class LinuxFreeSpaceCalculator implements FreeSpaceCalculator {

    public long getFreeSpace(File dirToCheck) throws Exception{
        StatFsStruct statfs = LinuxFileNatives.statfs(dirToCheck.getAbsolutePath());
        // The calculator reports the value exactly as the statfs structure gives it, with no unit
        // conversion.
        return statfs.getFreeDiskSpaceAvailable();
    }
}
