/*
 * Wraps another provider and keeps its last answer for ten seconds, so a caller that polls on
 * every write rarely reaches it. Calls are synchronized, so all threads share one cached value.
 */
package com.jalvelio.agentframework.backupthrottle;

/** Asks another provider at most once every few seconds. */
public class CachedSpeedLimitProvider implements SpeedLimitProvider
{
    private static final long CACHE_MILLIS = 10000;

    private final SpeedLimitProvider provider;
    private int limit;
    private long fetched = Long.MIN_VALUE;

    public CachedSpeedLimitProvider(SpeedLimitProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public synchronized int getSpeedLimit()
    {
        long now = System.currentTimeMillis();
        // Fetches on the first call, after 10000 ms, or when the clock has moved back (now <
        // fetched); without that last check a cached value would stay until the clock caught up.
        if (fetched == Long.MIN_VALUE || now - fetched >= CACHE_MILLIS || now < fetched)
        {
            limit = provider.getSpeedLimit();
            fetched = now;
        }
        return limit;
    }
}
