package com.jalvelio.agentframework.datapackformat.chunking;

import com.jalvelio.util.datablocks.DataBlock;
import com.jalvelio.util.invoke.itql.SingleItemIterator;

import java.io.IOException;
import java.util.Iterator;

/**
 * Turns the stored content of one chunk into its data. This base transform is the one of uncompressed chunks: it
 * gives the content back as it is.
 */
public class ChunkTransform
{
    /**
     * @param input the content of the chunk as stored
     * @param resultSize the size of the data the chunk stands for
     * @return the blocks of data, in order
     */
    public Iterator<DataBlock> transform(DataBlock input, Integer resultSize) throws IOException
    {
        return new SingleItemIterator<>(input);
    }
}
