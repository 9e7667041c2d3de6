package com.jalvelio.agentframework.datapackformat;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkingOutputStream;

import java.io.OutputStream;

/**
 * Opens the data pack stream of one file: files that are encrypted, too small or matched by the no-compression
 * filter are not compressed.
 */
public class DataPackStreamBuilder
{
    private final DataPackStreamProvider provider;
    private String name;
    private long estimatedSize = -1;
    private boolean encrypted;

    public DataPackStreamBuilder(DataPackStreamProvider provider)
    {
        this.provider = provider;
    }

    public DataPackStreamBuilder setName(String name)
    {
        this.name = name;
        return this;
    }

    public DataPackStreamBuilder setEstimatedSize(long estimatedSize)
    {
        this.estimatedSize = estimatedSize;
        return this;
    }

    public DataPackStreamBuilder setEncrypted(boolean encrypted)
    {
        this.encrypted = encrypted;
        return this;
    }

    private int getLevel()
    {
        DataPackSettings settings = provider.getSettings();
        if (encrypted || (estimatedSize >= 0 && estimatedSize < settings.getMinCompressSize())
                || settings.isExcludedFromCompression(name))
            return 0;
        return settings.getCompressionLevel();
    }

    public OutputStream getStream(OutputStream out)
    {
        return provider.open(out, getLevel(), estimatedSize, false);
    }

    /** @return a chunked data pack stream; parentData tells whether it takes parent data references */
    public ChunkingOutputStream getStream(OutputStream out, boolean parentData)
    {
        return provider.chunked(out, getLevel(), estimatedSize, parentData);
    }
}
