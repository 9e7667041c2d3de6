/*
 * Wraps a stream and adds up the bytes passed on, exposing the total as a BytesCounter.
 */
package com.jalvelio.util.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Counts the bytes written through it. */
public class CounterOutputStream extends FilterOutputStream implements BytesCounter
{
    private long count;

    public CounterOutputStream(OutputStream out)
    {
        super(out);
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Counting after the write means a write that throws adds nothing to the total.
        out.write(b, off, len);
        count += len;
    }

    @Override
    public long getBytesWritten()
    {
        return count;
    }
}
