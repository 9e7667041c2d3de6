package com.jalvelio.util.stream.decoupled;

/** Decouples streams when the settings enable it and the stream is big enough (or of unknown size, below 0). */
public class DecoupledIOCheckImpl implements DecoupledIOCheck
{
    private final DecoupledIOSettings settings;

    public DecoupledIOCheckImpl(DecoupledIOSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public boolean evaluate(long size)
    {
        return settings.isEnabled() && (size < 0 || size >= settings.getMinimumSize());
    }
}
