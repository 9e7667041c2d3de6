/*
 * Deflates one chunk at the configured level and prefixes a ZFILE header carrying the input length
 * and the deflated length. The output buffer holds only the header plus the input length, so data
 * that deflate cannot fit in that room is given to the superclass encoding instead.
 */
package com.jalvelio.agentframework.datapackformat.chunking;

import java.util.Arrays;
import java.util.zip.Deflater;

/**
 * Encodes chunks with deflate (ZFILE chunks), or stores them uncompressed when deflate does not make them smaller.
 */
public class DeflateCompressTransform extends ChunkCompressTransform
{
    private final int level;

    public DeflateCompressTransform(int level)
    {
        this.level = level;
    }

    @Override
    public byte[] encode(byte[] data, int off, int len)
    {
        Deflater deflater = new Deflater(level);
        try
        {
            deflater.setInput(data, off, len);
            deflater.finish();
            // With len 1000 there is room for 1000 deflated bytes, and the loop stops there even
            // if deflate has more.
            byte[] chunk = new byte[HEADER_SIZE + len];
            int size = HEADER_SIZE;
            while (!deflater.finished() && size < chunk.length)
                size += deflater.deflate(chunk, size, chunk.length - size);

            // Unfinished means the deflated form would be longer than the input.
            if (!deflater.finished())
                return super.encode(data, off, len);

            byte[] head = header(ChunkFormatType.ZFILE.getMagic(), len, size - HEADER_SIZE);
            System.arraycopy(head, 0, chunk, 0, HEADER_SIZE);
            return Arrays.copyOf(chunk, size);
        }
        finally
        {
            deflater.end();
        }
    }
}
