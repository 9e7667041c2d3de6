package com.jalvelio.agentframework.datapackformat.chunking;

import java.nio.ByteBuffer;

/**
 * Encodes the data of one chunk into the chunk as written: int magic, int result (data) size, int stored size and
 * the stored bytes. This base transform stores the data uncompressed. Implementations must be thread safe.
 */
public class ChunkCompressTransform
{
    static final int HEADER_SIZE = 12;

    public byte[] encode(byte[] data, int off, int len)
    {
        byte[] chunk = header(ChunkFormatType.UNCOMPRESSED.getMagic(), len, len);
        System.arraycopy(data, off, chunk, HEADER_SIZE, len);
        return chunk;
    }

    /** @return a chunk array of the given stored size whose header is filled in */
    protected static byte[] header(int magic, int resultSize, int storedSize)
    {
        byte[] chunk = new byte[HEADER_SIZE + storedSize];
        ByteBuffer.wrap(chunk).putInt(magic).putInt(resultSize).putInt(storedSize);
        return chunk;
    }

    /** @return the chunk that refers to length bytes at offset of the parent data */
    static byte[] parentDataChunk(long offset, int length)
    {
        byte[] chunk = header(ChunkFormatType.PARENT_DATA.getMagic(), length, 8);
        ByteBuffer.wrap(chunk, HEADER_SIZE, 8).putLong(offset);
        return chunk;
    }
}
