/*
 * Supplies the decoupling settings: the enabled flag is read from the user settings on every call,
 * so a change applies to the next stream decision, while the buffer depth and minimum size are
 * fixed constants that SnappedDecoupledIOSettings also uses.
 */
package com.jalvelio.util.stream.decoupled;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

/** Decoupled IO settings read from the user settings at each call. */
public class BasicDecoupledIOSettings implements DecoupledIOSettings
{
    static final int BUFFER_BLOCKS = 16;
    /**
     * 1 MiB, so a stream of known size below 1,048,576 bytes is not decoupled by
     * DecoupledIOCheckImpl.
     */
    static final long MINIMUM_SIZE = 1024 * 1024;

    private final UserSettings settings;

    public BasicDecoupledIOSettings(UserSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public boolean isEnabled()
    {
        return UserSetting.ASYNC_STREAMS_ENABLED.getBoolean(settings);
    }

    @Override
    public int getBufferBlocks()
    {
        return BUFFER_BLOCKS;
    }

    @Override
    public long getMinimumSize()
    {
        return MINIMUM_SIZE;
    }
}
