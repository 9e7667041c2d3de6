/*
 * Rebuilds a macOS file from the stream MacBackupInputStream makes. The first eight bytes give the
 * data fork length, that many bytes go to the file, and everything after goes to its resource
 * fork. The fields keep the position across write calls, so the header or the fork boundary may
 * fall anywhere in a buffer.
 */
package com.jalvelio.util.file.nativefs.mac;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Writes what {@link MacBackupInputStream} read: the data fork, then the resource fork of the file. */
public class MacBackupOutputStream extends OutputStream
{
    private final File file;
    private final byte[] header = new byte[8];
    private int headerCount;
    private long dataRemaining;
    private OutputStream data;
    private OutputStream rsrc;

    public MacBackupOutputStream(File file) throws IOException
    {
        this.file = file;
        this.data = new FileOutputStream(file);
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Header bytes may arrive split over several calls; headerCount counts those already
        // taken.
        while (len > 0 && headerCount < header.length)
        {
            header[headerCount++] = b[off++];
            len--;
            if (headerCount == header.length)
                dataRemaining = ByteBuffer.wrap(header).getLong();
        }
        // Example: the header says 100 and a 120-byte write follows it. 100 bytes go to the data
        // file and the other 20 to the resource fork.
        if (len > 0 && dataRemaining > 0)
        {
            int n = (int) Math.min(len, dataRemaining);
            data.write(b, off, n);
            dataRemaining -= n;
            off += n;
            len -= n;
        }
        if (len > 0)
        {
            // The fork file is opened only when a byte goes past the data, so no fork is written
            // for a file without one.
            if (rsrc == null)
                rsrc = new FileOutputStream(MacFile.getResourceFork(file));
            rsrc.write(b, off, len);
        }
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            data.close();
        }
        finally
        {
            if (rsrc != null)
                rsrc.close();
        }
    }
}
