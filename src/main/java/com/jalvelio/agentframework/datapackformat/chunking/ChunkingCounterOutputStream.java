/*
 * Wraps a chunking stream and counts the data bytes it stands for. Every method is forwarded to
 * the wrapped stream, since the no-argument base constructor leaves the inherited buffer unset.
 */
package com.jalvelio.agentframework.datapackformat.chunking;

import com.jalvelio.util.stream.BytesCounter;

import java.io.IOException;

/** Counts the data bytes written to a {@link ChunkingOutputStream}, parent data references included. */
public class ChunkingCounterOutputStream extends ChunkingOutputStream implements BytesCounter
{
    private final ChunkingOutputStream out;
    private long count;

    public ChunkingCounterOutputStream(ChunkingOutputStream out)
    {
        this.out = out;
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
        out.write(b, off, len);
        count += len;
    }

    @Override
    public void writeParentDataChunk(long offset, int length) throws IOException
    {
        out.writeParentDataChunk(offset, length);
        // A reference counts as its length of data: writing 100 bytes and then a reference of 4096
        // bytes gives 4196.
        count += length;
    }

    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        out.close();
    }

    @Override
    public long getBytesWritten()
    {
        return count;
    }
}
