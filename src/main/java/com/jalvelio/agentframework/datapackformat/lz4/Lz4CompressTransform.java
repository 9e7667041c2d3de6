package com.jalvelio.agentframework.datapackformat.lz4;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkCompressTransform;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

import java.util.Arrays;

/** Encodes chunks with LZ4 (lz4-java). */
public class Lz4CompressTransform extends ChunkCompressTransform
{
    private static final int HEADER_SIZE = 12;

    private final int magic;
    private final boolean storeIfLarger;
    private final LZ4Compressor compressor = LZ4Factory.fastestInstance().fastCompressor();

    /**
     * @param magic the chunk magic to write
     * @param storeIfLarger store a chunk uncompressed when LZ4 does not make it smaller
     */
    public Lz4CompressTransform(int magic, boolean storeIfLarger)
    {
        this.magic = magic;
        this.storeIfLarger = storeIfLarger;
    }

    @Override
    public byte[] encode(byte[] data, int off, int len)
    {
        byte[] chunk = new byte[HEADER_SIZE + compressor.maxCompressedLength(len)];
        int size = compressor.compress(data, off, len, chunk, HEADER_SIZE);
        if (storeIfLarger && size >= len)
            return super.encode(data, off, len);
        System.arraycopy(header(magic, len, size), 0, chunk, 0, HEADER_SIZE);
        return Arrays.copyOf(chunk, HEADER_SIZE + size);
    }
}
