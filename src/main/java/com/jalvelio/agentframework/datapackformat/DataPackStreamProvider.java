/*
 * Chooses the data pack layout for a compression level and wraps the output so the magic comes
 * first. Parent data references always need the chunked layout. Otherwise level 1 gets LZ4 chunks,
 * level 0 or less gets plain data, and higher levels get one deflate stream. Chunked streams
 * switch to parallel encoding when several threads are set and the estimated size reaches the
 * threshold.
 */
package com.jalvelio.agentframework.datapackformat;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkCompressTransform;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkFormatType;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkingOutputStream;
import com.jalvelio.agentframework.datapackformat.chunking.DeflateCompressTransform;
import com.jalvelio.agentframework.datapackformat.chunking.ParallelChunkingOutputStream;
import com.jalvelio.agentframework.datapackformat.lz4.Lz4CompressTransform;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

/**
 * Makes the streams that write data packs with the compression the settings ask for: level 0 not compressed,
 * level 1 LZ4 chunks, level 2 deflate. Big streams are compressed on several threads.
 */
public class DataPackStreamProvider
{
    /**
     * Shared by all providers and created on first need; its daemon threads do not hold the
     * process open.
     */
    private static ExecutorService executor;

    private final DataPackSettings settings;

    public DataPackStreamProvider(DataPackSettings settings)
    {
        this.settings = settings;
    }

    public DataPackSettings getSettings()
    {
        return settings;
    }

    public OutputStream getStream(OutputStream out)
    {
        return getStream(out, -1, false);
    }

    /**
     * @param estimatedSize the expected data size, -1 if unknown
     * @param parentData whether parent data references will be written (makes a chunked data pack)
     */
    public OutputStream getStream(OutputStream out, long estimatedSize, boolean parentData)
    {
        return open(out, settings.getCompressionLevel(), estimatedSize, parentData);
    }

    OutputStream open(OutputStream out, int level, long estimatedSize, boolean parentData)
    {
        // With parentData the layout is chunked at any level, since only chunks can carry parent
        // data references.
        if (parentData || level == 1)
            return chunked(out, level, estimatedSize, parentData);
        if (level <= 0)
            return new DataPackMagicPrefixingOutputStream(out, DataPackFormatType.NOT_COMPRESSED);
        // The prefix sits beneath the deflater, so the magic is written uncompressed ahead of the
        // compressed bytes. Every level above 1 deflates at best compression here.
        return new CustomDeflateOutputStream(new DataPackMagicPrefixingOutputStream(out, DataPackFormatType.ZFILE));
    }

    ChunkingOutputStream chunked(OutputStream out, int level, long estimatedSize, boolean parentData)
    {
        ChunkCompressTransform transform;
        // Inside a chunked pack the level picks the chunk encoding: 0 or less stores chunks as
        // they are, 1 uses LZ4, and 2 and up deflate.
        if (level <= 0)
            transform = new ChunkCompressTransform();
        else if (level == 1)
            transform = new Lz4CompressTransform(ChunkFormatType.LZ4.getMagic(), true);
        else
            transform = new DeflateCompressTransform(Deflater.BEST_COMPRESSION);

        OutputStream prefixed = new DataPackMagicPrefixingOutputStream(out, DataPackFormatType.CHUNKED);
        // Parallel encoding needs a compressing level, more than one thread and a size at or above
        // the threshold. With 4 threads, a threshold of 1000000 and an estimated size of 5000000,
        // the stream is parallel. An unknown size of -1 stays serial for any threshold of zero or
        // more.
        if (level > 0 && settings.getCompressionThreadCount() > 1 && estimatedSize >= settings.getParallelSizeThreshold())
            return new ParallelChunkingOutputStream(prefixed, getExecutor(), transform, parentData);
        return new ChunkingOutputStream(prefixed, transform, parentData);
    }

    private synchronized ExecutorService getExecutor()
    {
        if (executor == null)
        {
            // The pool size is the thread count read when the pool is created; later setting
            // changes do not resize it.
            executor = Executors.newFixedThreadPool(settings.getCompressionThreadCount(), r -> {
                Thread t = new Thread(r, "datapack-compression");
                t.setDaemon(true);
                return t;
            });
        }
        return executor;
    }
}
