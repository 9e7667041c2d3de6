package com.jalvelio.agentframework.datapackformat.chunking;

import com.jalvelio.agentframework.datapackformat.lz4.Lz4DecompressTransform;

/**
 * Gives the transform that decodes a chunk of the given magic. This one knows the uncompressed, LZ4 and deflate
 * chunks; parent data references need a provider that has the parent data.
 */
public class ChunkingInputStreamTransformProvider
{
    private static final ChunkTransform UNCOMPRESSED = new ChunkTransform();
    private static final ChunkTransform LZ4 = new Lz4DecompressTransform();
    private static final ChunkTransform ZFILE = new InflateChunkTransform();

    /** @return the transform, or null for a chunk type this provider cannot decode */
    public ChunkTransform getTransform(int magicNumber)
    {
        switch (ChunkFormatType.valueOf(magicNumber))
        {
        case UNCOMPRESSED:
            return UNCOMPRESSED;
        case LZ4:
            return LZ4;
        case ZFILE:
            return ZFILE;
        default:
            return null;
        }
    }
}
