/*
 * Decodes chunked data pack data: each chunk header (magic, result size, stored size) is read, its
 * stored bytes go to the provider's transform for that magic, and the blocks it returns are copied
 * to arrays and served through read. The fill method drives this, using the block iterator, the
 * current array and pos as shared state. It moves to the next block, then to the next chunk, and
 * stops at the end mark.
 */
package com.jalvelio.agentframework.datapackformat.chunking;

import com.jalvelio.util.datablocks.ArrayBackedDataBlock;
import com.jalvelio.util.datablocks.DataBlock;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

/**
 * Reads the chunks written by a {@link ChunkingOutputStream} (the data pack magic already read) and gives their data,
 * each chunk decoded by the transform the provider has for its magic. Reads nothing past the end mark.
 */
public class ChunkingInputStream extends InputStream
{
    private final DataInputStream in;
    private final ChunkingInputStreamTransformProvider provider;
    private Iterator<DataBlock> blocks = Collections.emptyIterator();
    private byte[] current = new byte[0];
    private int pos;
    private boolean ended;

    public ChunkingInputStream(InputStream in, ChunkingInputStreamTransformProvider provider)
    {
        this.in = new DataInputStream(in);
        this.provider = provider;
    }

    /** @return false at the end mark */
    private boolean fill() throws IOException
    {
        // The loop goes on past empty blocks and chunks that yield no blocks, so a true result
        // always means at least one unread byte.
        while (pos == current.length)
        {
            if (blocks.hasNext())
            {
                current = toArray(blocks.next());
                pos = 0;
                continue;
            }
            // Once the end mark is seen, no further int is read. If the stream ends without the
            // mark, readInt throws EOFException.
            if (ended || !readChunk())
                return false;
        }
        return true;
    }

    private boolean readChunk() throws IOException
    {
        int magic = in.readInt();
        if (magic == ChunkingOutputStream.END_MARK)
        {
            ended = true;
            return false;
        }
        int resultSize = in.readInt();
        int storedSize = in.readInt();
        // A negative stored size would make the allocation below throw NegativeArraySizeException
        // instead of a clear IOException.
        if (resultSize < 0 || storedSize < 0)
            throw new IOException("Corrupt chunk header");
        byte[] stored = new byte[storedSize];
        in.readFully(stored);
        ChunkTransform transform = provider.getTransform(magic);
        if (transform == null)
            throw new IOException("Chunk type " + ChunkFormatType.valueOf(magic) + " (magic " + magic + ") cannot be read here");
        blocks = transform.transform(ArrayBackedDataBlock.wrap(stored, 0, storedSize), resultSize);
        return true;
    }

    @Override
    public int read() throws IOException
    {
        return fill() ? current[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (!fill())
            return -1;
        // Gives at most the rest of the current block: with 10 bytes left and len 4096, 10 bytes
        // are returned, so callers must loop.
        int n = Math.min(len, current.length - pos);
        System.arraycopy(current, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int available()
    {
        // Counts only the current block's remaining bytes, so it never blocks or reads ahead.
        return current.length - pos;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }

    /** @return the bytes of the block */
    public static byte[] toArray(DataBlock block)
    {
        byte[] bytes = new byte[block.size()];
        block.copyTo(0, bytes, 0, bytes.length);
        return bytes;
    }
}
