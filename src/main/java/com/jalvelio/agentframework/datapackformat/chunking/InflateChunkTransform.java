/*
 * Inflates a deflate chunk into a new array of exactly the expected size and returns it as the
 * only block of the iterator. A stream that ends short, needs more input or a dictionary, or is
 * malformed becomes an IOException.
 */
package com.jalvelio.agentframework.datapackformat.chunking;

import com.jalvelio.util.datablocks.ArrayBackedDataBlock;
import com.jalvelio.util.datablocks.DataBlock;
import com.jalvelio.util.invoke.itql.SingleItemIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Decodes deflate (ZFILE) chunks. */
public class InflateChunkTransform extends ChunkTransform
{
    @Override
    public Iterator<DataBlock> transform(DataBlock input, Integer resultSize) throws IOException
    {
        byte[] stored = ChunkingInputStream.toArray(input);
        byte[] result = new byte[resultSize];
        Inflater inflater = new Inflater();
        try
        {
            inflater.setInput(stored);
            int size = 0;
            while (size < resultSize && !inflater.finished())
            {
                int n = inflater.inflate(result, size, resultSize - size);
                // Zero output while the inflater wants input or a dictionary cannot make progress,
                // so the loop leaves instead of spinning.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break;
                size += n;
            }
            // Catches truncated data, e.g. 800 of 1000 bytes produced.
            if (size != resultSize)
                throw new IOException("Corrupt deflate chunk: " + size + " of " + resultSize + " bytes");
        }
        catch (DataFormatException e)
        {
            throw new IOException("Corrupt deflate chunk", e);
        }
        finally
        {
            inflater.end();
        }
        return new SingleItemIterator<>(ArrayBackedDataBlock.wrap(result, 0, resultSize));
    }
}
