package com.jalvelio.util.stream.decoupled;

import com.jalvelio.agentframework.settings.UserSettings;

/** Decoupled IO settings read once from the user settings, when made (e.g. at the start of a backup). */
public class SnappedDecoupledIOSettings implements DecoupledIOSettings
{
    private final boolean enabled;

    public SnappedDecoupledIOSettings(UserSettings settings)
    {
        this.enabled = new BasicDecoupledIOSettings(settings).isEnabled();
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public int getBufferBlocks()
    {
        return BasicDecoupledIOSettings.BUFFER_BLOCKS;
    }

    @Override
    public long getMinimumSize()
    {
        return BasicDecoupledIOSettings.MINIMUM_SIZE;
    }
}
