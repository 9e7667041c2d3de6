package com.jalvelio.agentservice.backup.payloadcreation.diff;

/**
 * When a changed file cannot be patched, each reason tells DiffHandler whether to log a trouble
 * warning, drop the cache entry and drop the footprint. The whole file is then re-added.
 */
public enum ChangeErrorReason
{
    /**
     * The file is too small but was chosen for difference compression. The file is re-added.
     */
    TooSmall(false, false, false),
    /**
     * The old file was diff added but the cache entry was not created. Nothing we can do but re-add the file.
     */
    CacheEntryCreateFailed(true, false, false),
    /**
     * Cache entry was missing, re-add the file.
     */
    CacheEntryMissing(false, false, false),
    /**
     * The cached entry was bad, re-add the file and remove the bad entries.
     */
    CacheEntryBad(true, true, true),
    /**
     * As a last resort we were not able to run diff+compression on the file.
     */
    UnableToPatch(true, false, false);

    private final boolean troubleMessageNeeded;
    private final boolean removeCacheEntry;
    private final boolean removeFootprints;

    /**
     * The flag order is trouble message, remove cache entry, remove footprints. CacheEntryBad is
     * the only reason that removes both.
     */
    ChangeErrorReason(boolean troubleMessageNeeded, boolean removeCacheEntry, boolean removeFootprints)
    {
        this.troubleMessageNeeded = troubleMessageNeeded;
        this.removeCacheEntry = removeCacheEntry;
        this.removeFootprints = removeFootprints;
    }

    public boolean isTroubleMessageNeeded()
    {
        return troubleMessageNeeded;
    }

    public boolean isRemoveCacheEntry()
    {
        return removeCacheEntry;
    }

    public boolean isRemoveFootprints()
    {
        return removeFootprints;
    }
}
