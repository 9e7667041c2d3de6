/*
 * Wraps a stream and counts down the bytes still allowed, capping each read, skip and available
 * call at that count and reporting the end once it reaches zero.
 */
package com.jalvelio.util.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives at most limit bytes of the underlying stream, then the end. Closing it leaves the underlying stream open.
 */
public class SizeLimitedInputStream extends FilterInputStream
{
    private long remaining;

    public SizeLimitedInputStream(InputStream in, long limit)
    {
        super(in);
        this.remaining = limit;
    }

    @Override
    public int read() throws IOException
    {
        if (remaining <= 0)
            return -1;
        int b = in.read();
        if (b >= 0)
            remaining--;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (remaining <= 0)
            return -1;
        // E.g. with 4 bytes left, a request for 8192 asks the underlying stream for 4; the cast
        // cannot overflow, as the result is at most len.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n > 0)
            remaining -= n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException
    {
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException
    {
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    /** Reads and drops what is left up to the limit. */
    public void drain() throws IOException
    {
        byte[] buf = new byte[8192];
        // Reads through this stream's own limit, so the underlying stream is left just past the
        // limited part, or at its end if it is shorter.
        while (read(buf, 0, buf.length) >= 0)
        {
        }
    }

    @Override
    public void close()
    {
    }
}
