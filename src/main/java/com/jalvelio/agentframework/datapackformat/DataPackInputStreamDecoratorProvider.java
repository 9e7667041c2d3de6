/*
 * Picks the decoder of a data pack from its leading four-byte magic. ZFILE data goes through an
 * inflater, and CHUNKED data through a ChunkingInputStream whose chunk transforms come from
 * transformProvider. NOT_COMPRESSED data is returned as the stream left after the magic.
 */
package com.jalvelio.agentframework.datapackformat;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkingInputStream;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkingInputStreamTransformProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads the magic of a data pack and gives the stream that decodes the rest.
 */
public class DataPackInputStreamDecoratorProvider
{
    private final ChunkingInputStreamTransformProvider transformProvider;

    public DataPackInputStreamDecoratorProvider()
    {
        this(new ChunkingInputStreamTransformProvider());
    }

    public DataPackInputStreamDecoratorProvider(ChunkingInputStreamTransformProvider transformProvider)
    {
        this.transformProvider = transformProvider;
    }

    public InputStream decorate(InputStream in) throws IOException
    {
        // DataInputStream reads exactly four big endian bytes without buffering ahead, so in is
        // left at the first byte after the magic. A stream of fewer than four bytes ends in an
        // EOFException.
        int magic = new DataInputStream(in).readInt();
        DataPackFormatType type = DataPackFormatType.valueOf(magic);
        if (type == null)
            throw new IOException("Not a data pack (magic 0x" + Integer.toHexString(magic) + ")");

        switch (type)
        {
        case ZFILE:
            return new InflaterInputStream(in, new Inflater(), 64 * 1024)
            {
                @Override
                public void close() throws IOException
                {
                    try
                    {
                        super.close();
                    }
                    finally
                    {
                        // Releases the inflater's native memory even when closing the underlying
                        // stream fails.
                        inf.end();
                    }
                }
            };
        case CHUNKED:
            // Each chunk's own magic is resolved to a transform through transformProvider while
            // reading.
            return new ChunkingInputStream(in, transformProvider);
        default:
            return in;
        }
    }
}
