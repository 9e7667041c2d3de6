package com.jalvelio.util.file.nativefs;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;

/** Windows file calls (kernel32 over JNA). */
public final class Win32FileNatives
{
    private Win32FileNatives()
    {
    }

    /**
     * @param flags MOVEFILE_* flags (1 replace existing, 4 delay until reboot)
     * @return whether the move was done or scheduled
     */
    public static boolean MoveFileEx(String from, String to, int flags)
    {
        return Kernel32.INSTANCE.MoveFileEx(from, to, new WinDef.DWORD(flags));
    }

    /** @return the drive type of the volume (GetDriveType: 2 removable, 3 fixed, 4 network, 5 CD-ROM, ...); off Windows
     *  4 for a network file system, else 3 */
    public static int nativeDriveType(String volume)
    {
        if (!com.jalvelio.util.os.OperatingSystem.isWindows()) {
            try {
                return java.nio.file.Files.getFileStore(java.nio.file.Paths.get(volume)).type().matches("nfs.*|cifs|smb.*") ? 4 : 3;
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        String root = volume.endsWith("\\") ? volume : volume + "\\";
        return Kernel32.INSTANCE.GetDriveType(root);
    }
}
