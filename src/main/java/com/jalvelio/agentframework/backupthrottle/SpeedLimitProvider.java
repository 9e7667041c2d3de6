package com.jalvelio.agentframework.backupthrottle;

/** Gives the upload speed limit that applies now. */
public interface SpeedLimitProvider
{
    /** @return the limit in KB/s (1024 bytes a second), 0 for none */
    int getSpeedLimit();
}
