/*
 * Streams a Windows file's backup data: the constructor opens the file with read, security-read
 * and system-security access, each read takes the next bytes from BackupRead, and close ends the
 * sequence. The context carries BackupRead's position between calls, so close must come last.
 */
package com.jalvelio.util.file.nativefs.win32;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Reads a file through BackupRead: all its streams with its security, as {@link BackupOutputStream} writes them. */
public class BackupInputStream extends InputStream
{
    private final WinNT.HANDLE handle;
    /**
     * Set by the first BackupRead and passed back on each later call.
     */
    private final PointerByReference context = new PointerByReference();
    private final IntByReference count = new IntByReference();
    private boolean closed;

    public BackupInputStream(String path) throws IOException
    {
        this(new File(path));
    }

    public BackupInputStream(File file) throws IOException
    {
        handle = Kernel32Backup.open(file, Kernel32Backup.GENERIC_READ | Kernel32Backup.READ_CONTROL | Kernel32Backup.ACCESS_SYSTEM_SECURITY,
                WinNT.OPEN_EXISTING);
    }

    @Override
    public int read() throws IOException
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        // BackupRead fills from the array's start, so a nonzero offset reads into a temporary
        // array and copies n bytes to b at off.
        byte[] buf = off == 0 ? b : new byte[len];
        if (!Kernel32Backup.INSTANCE.BackupRead(handle, buf, len, count, false, true, context))
            throw Kernel32Backup.error("BackupRead failed");
        int n = count.getValue();
        // Zero bytes read marks the end of the backup data.
        if (n == 0)
            return -1;
        if (buf != b)
            System.arraycopy(buf, 0, b, off, n);
        return n;
    }

    @Override
    public void close()
    {
        if (closed)
            return;
        closed = true;
        // The abort call frees the context before the handle is closed; the closed flag keeps a
        // second close from repeating both.
        Kernel32Backup.INSTANCE.BackupRead(handle, new byte[0], 0, count, true, true, context);
        Kernel32.INSTANCE.CloseHandle(handle);
    }
}
