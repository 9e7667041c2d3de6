package com.jalvelio.util.file.nativefs;

/** Space figures of a file system, in bytes. */
public class StatFsStruct
{
    private final long totalDiskSpace;
    private final long freeDiskSpaceAvailable;

    public StatFsStruct(long totalDiskSpace, long freeDiskSpaceAvailable)
    {
        this.totalDiskSpace = totalDiskSpace;
        this.freeDiskSpaceAvailable = freeDiskSpaceAvailable;
    }

    public long getTotalDiskSpace()
    {
        return totalDiskSpace;
    }

    /** @return the free space a non-privileged user may use */
    public long getFreeDiskSpaceAvailable()
    {
        return freeDiskSpaceAvailable;
    }
}
