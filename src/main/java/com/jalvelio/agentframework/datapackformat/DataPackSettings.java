package com.jalvelio.agentframework.datapackformat;

/** The settings that choose how data packs are written. */
public interface DataPackSettings
{
    /** @return 0 = not compressed, 1 = LZ4 chunks (fast), 2 and more = deflate (small) */
    int getCompressionLevel();

    /** @return the number of threads compressing one stream (1 = the writing thread only) */
    int getCompressionThreadCount();

    /** @return the size from which a stream is compressed on several threads */
    long getParallelSizeThreshold();

    /** @return the size below which a file is not compressed */
    long getMinCompressSize();

    /** @return whether a file of this name is not to be compressed */
    boolean isExcludedFromCompression(String name);
}
