/*
 * Declares the kernel32 backup calls over JNA and opens the handles they work on. open asks
 * CreateFile for backup semantics, which also lets directories be opened. error builds the
 * exception from the thread's last Windows error, so it must be called right after the failing
 * call.
 */
package com.jalvelio.util.file.nativefs.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.io.IOException;

/** The BackupRead/BackupWrite calls of kernel32, which carry a file's streams and security together. */
interface Kernel32Backup extends StdCallLibrary
{
    Kernel32Backup INSTANCE = Native.load("kernel32", Kernel32Backup.class, W32APIOptions.DEFAULT_OPTIONS);

    int GENERIC_READ = 0x80000000;
    int GENERIC_WRITE = 0x40000000;
    int READ_CONTROL = 0x00020000;
    int WRITE_DAC = 0x00040000;
    int WRITE_OWNER = 0x00080000;
    int ACCESS_SYSTEM_SECURITY = 0x01000000;

    /**
     * read and written receive the byte count. context must start null and be passed unchanged
     * through a run of calls, which ends with abort set.
     */
    boolean BackupRead(WinNT.HANDLE file, byte[] buffer, int toRead, IntByReference read, boolean abort,
                       boolean processSecurity, PointerByReference context);

    boolean BackupWrite(WinNT.HANDLE file, byte[] buffer, int toWrite, IntByReference written, boolean abort,
                        boolean processSecurity, PointerByReference context);

    /** Opens a file (or directory) with backup semantics. */
    static WinNT.HANDLE open(File file, int access, int disposition) throws IOException
    {
        WinNT.HANDLE handle = Kernel32.INSTANCE.CreateFile(file.getAbsolutePath(), access, WinNT.FILE_SHARE_READ, null,
                disposition, WinNT.FILE_FLAG_BACKUP_SEMANTICS, null);
        // CreateFile reports failure with this handle value, not with null.
        if (WinNT.INVALID_HANDLE_VALUE.equals(handle))
            throw error("Cannot open " + file);
        return handle;
    }

    static IOException error(String message)
    {
        return new IOException(message + " (error " + Kernel32.INSTANCE.GetLastError() + ")");
    }
}
