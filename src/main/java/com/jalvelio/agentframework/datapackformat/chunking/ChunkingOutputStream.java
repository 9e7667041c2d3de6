package com.jalvelio.agentframework.datapackformat.chunking;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Cuts the data into chunks, encodes each with a {@link ChunkCompressTransform} and writes them; close writes the end
 * mark (an int 0). A flush writes the data buffered so far as a chunk, so that a reader can decode it at once.
 * When made for a patch, {@link #writeParentDataChunk} puts references to ranges of the parent data between chunks.
 */
public class ChunkingOutputStream extends OutputStream
{
    public static final int CHUNK_SIZE = 256 * 1024;
    static final int END_MARK = 0;

    private final OutputStream out;
    private final ChunkCompressTransform compress;
    private final boolean parentDataAllowed;
    private final byte[] buffer;
    private int count;
    private boolean closed;

    /** For decorators that override every method. */
    protected ChunkingOutputStream()
    {
        this(null, null, false);
    }

    public ChunkingOutputStream(OutputStream out, ChunkCompressTransform compress, boolean parentDataAllowed)
    {
        this.out = out;
        this.compress = compress;
        this.parentDataAllowed = parentDataAllowed;
        this.buffer = out == null ? null : new byte[CHUNK_SIZE];
    }

    @Override
    public void write(int b) throws IOException
    {
        if (count == buffer.length)
            endChunk();
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            if (count == buffer.length)
                endChunk();
            int n = Math.min(len, buffer.length - count);
            System.arraycopy(b, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    /** Writes a reference to length bytes at offset of the parent data. */
    public void writeParentDataChunk(long offset, int length) throws IOException
    {
        if (!parentDataAllowed)
            throw new IllegalStateException("This stream takes no parent data references");
        endChunk();
        sync();
        out.write(ChunkCompressTransform.parentDataChunk(offset, length));
    }

    private void endChunk() throws IOException
    {
        if (count > 0)
        {
            writeChunk(buffer, count);
            count = 0;
        }
    }

    /** Encodes and writes a chunk; the array is reused when this returns. */
    protected void writeChunk(byte[] data, int len) throws IOException
    {
        out.write(compress.encode(data, 0, len));
    }

    /** Writes every chunk that is still being encoded. */
    protected void sync() throws IOException
    {
    }

    protected ChunkCompressTransform getCompressTransform()
    {
        return compress;
    }

    protected OutputStream getOut()
    {
        return out;
    }

    @Override
    public void flush() throws IOException
    {
        endChunk();
        sync();
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        if (closed)
            return;
        closed = true;
        try
        {
            endChunk();
            sync();
            out.write(new byte[4]);
            out.flush();
        }
        finally
        {
            out.close();
        }
    }
}
