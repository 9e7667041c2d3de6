/*
 * Restores a Windows file by feeding the bytes BackupInputStream read to BackupWrite, through a
 * handle opened with backup semantics, so streams and security go back in one pass. context holds
 * BackupWrite's progress between calls and must be the same object each time. close ends the run
 * and then closes the handle.
 */
package com.jalvelio.util.file.nativefs.win32;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** Writes a file through BackupWrite, from what {@link BackupInputStream} read. */
public class BackupOutputStream extends OutputStream
{
    private final WinNT.HANDLE handle;
    private final PointerByReference context = new PointerByReference();
    private final IntByReference count = new IntByReference();
    private boolean closed;

    public BackupOutputStream(File file) throws IOException
    {
        this(file.getPath(), false);
    }

    /** @param existing whether to write into an existing file or directory (e.g. to restore its security) */
    public BackupOutputStream(String path, boolean existing) throws IOException
    {
        // The owner, DACL and system security rights let BackupWrite restore security.
        // OPEN_EXISTING writes into what is there; CREATE_ALWAYS makes the file anew.
        handle = Kernel32Backup.open(new File(path),
                Kernel32Backup.GENERIC_WRITE | Kernel32Backup.WRITE_OWNER | Kernel32Backup.WRITE_DAC | Kernel32Backup.ACCESS_SYSTEM_SECURITY,
                existing ? WinNT.OPEN_EXISTING : WinNT.CREATE_ALWAYS);
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // A slice that does not start at 0 is copied, because the native call reads the buffer
        // from its start.
        byte[] buf = off == 0 ? b : Arrays.copyOfRange(b, off, off + len);
        // A short write is also a failure.
        if (!Kernel32Backup.INSTANCE.BackupWrite(handle, buf, len, count, false, true, context) || count.getValue() != len)
            throw Kernel32Backup.error("BackupWrite failed");
    }

    @Override
    public void close()
    {
        if (closed)
            return;
        closed = true;
        // The call with abort set frees the context. closed makes a second close return early, so
        // the context is not freed twice and the handle is not closed twice.
        Kernel32Backup.INSTANCE.BackupWrite(handle, new byte[0], 0, count, true, true, context);
        Kernel32.INSTANCE.CloseHandle(handle);
    }
}
