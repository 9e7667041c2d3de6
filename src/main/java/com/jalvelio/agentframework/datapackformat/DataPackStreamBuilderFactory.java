/*
 * Gives each file a fresh builder, since a builder keeps that file's name, size and encryption
 * flag, while all builders share one provider.
 */
package com.jalvelio.agentframework.datapackformat;

/** Makes a {@link DataPackStreamBuilder} for each file written. */
public class DataPackStreamBuilderFactory
{
    private final DataPackStreamProvider provider;

    public DataPackStreamBuilderFactory(DataPackStreamProvider provider)
    {
        this.provider = provider;
    }

    public DataPackStreamBuilder createBuilder()
    {
        return new DataPackStreamBuilder(provider);
    }
}
