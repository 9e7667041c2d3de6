package com.jalvelio.util.stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream sent in frames: a big endian int length, then that many bytes; a frame of length 0 ends it.
 * Reads nothing past the end frame; closing it leaves the underlying stream open.
 */
public class ChunkedInputStream extends InputStream
{
    /**
     * Loop invariant: remaining is what is left of the current frame; once ended is set, no
     * further bytes are taken from the underlying stream.
     */
    private final DataInputStream in;
    private int remaining;
    private boolean ended;

    public ChunkedInputStream(InputStream in)
    {
        this.in = new DataInputStream(in);
    }

    private boolean nextFrame() throws IOException
    {
        // A length is read only when the current frame is used up, so the loop runs once per
        // frame; a length of 0 sets ended, and it stays set.
        while (remaining == 0 && !ended)
        {
            int len = in.readInt();
            // A negative length would make remaining negative and hand a negative count to the
            // read below.
            if (len < 0)
                throw new IOException("Corrupt chunked stream: frame length " + len);
            remaining = len;
            ended = len == 0;
        }
        return !ended;
    }

    @Override
    public int read() throws IOException
    {
        if (!nextFrame())
            return -1;
        remaining--;
        return in.readUnsignedByte();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (!nextFrame())
            return -1;
        // The count is capped at the bytes left in the frame, so the next length prefix is never
        // consumed as data; e.g. len 8192 with 100 left reads at most 100.
        int n = in.read(b, off, Math.min(len, remaining));
        if (n < 0)
            throw new IOException("Chunked stream ended inside a frame");
        remaining -= n;
        return n;
    }

    @Override
    public int available() throws IOException
    {
        // Only the current frame counts, so this is 0 between frames even when the next frame is
        // already buffered.
        return Math.min(in.available(), remaining);
    }
}
