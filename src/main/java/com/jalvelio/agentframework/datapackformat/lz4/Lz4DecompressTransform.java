/*
 * Decompresses an LZ4 chunk with the lz4-java safe decompressor into a new array of the expected
 * size and returns it as the only block of the iterator. Malformed data and a result of another
 * length both become an IOException.
 */
package com.jalvelio.agentframework.datapackformat.lz4;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkTransform;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkingInputStream;
import com.jalvelio.util.datablocks.ArrayBackedDataBlock;
import com.jalvelio.util.datablocks.DataBlock;
import com.jalvelio.util.invoke.itql.SingleItemIterator;

import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

import java.io.IOException;
import java.util.Iterator;

/** Decodes LZ4 chunks (lz4-java). */
public class Lz4DecompressTransform extends ChunkTransform
{
    private final LZ4SafeDecompressor decompressor = LZ4Factory.fastestInstance().safeDecompressor();

    @Override
    public Iterator<DataBlock> transform(DataBlock input, Integer resultSize) throws IOException
    {
        byte[] stored = ChunkingInputStream.toArray(input);
        byte[] result = new byte[resultSize];
        try
        {
            // The destination length caps the output at resultSize, so a smaller return value
            // means the stored data was short, e.g. 900 of 1000 bytes.
            if (decompressor.decompress(stored, 0, stored.length, result, 0, resultSize) != resultSize)
                throw new IOException("Corrupt LZ4 chunk: size differs from " + resultSize);
        }
        catch (LZ4Exception e)
        {
            throw new IOException("Corrupt LZ4 chunk", e);
        }
        return new SingleItemIterator<>(ArrayBackedDataBlock.wrap(result, 0, resultSize));
    }
}
