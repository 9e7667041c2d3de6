/*
 * Holds one directory row of an index table as an immutable value: id, encoded name, last-modified
 * time, and optional meta and extra data. The caller picks the id type, so old and new index ids
 * share this class.
 */
package com.jalvelio.agentframework.index;

/**
 * A directory of an index table; the name is the encoded path with a trailing separator.
 */
public class DirectoryIndexEntry<TId> implements IndexEntry {
    private final TId id;
    private final String name;
    private final long lastModified;
    private final MetaData meta;
    private final ExtraData extra;

    /**
     * Sets a zero last-modified time and absent meta and extra data, for when only the id and name
     * are known.
     */
    public DirectoryIndexEntry(TId id, String name) {
        this(id, name, 0L, MetaData.empty(), ExtraData.empty());
    }

    public DirectoryIndexEntry(TId id, String name, long lastModified, MetaData meta, ExtraData extra) {
        this.id = id;
        this.name = name;
        this.lastModified = lastModified;
        this.meta = meta;
        this.extra = extra;
    }

    public TId getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }

    public MetaData getMeta() {
        return meta;
    }

    public ExtraData getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return name + " [" + id + "]";
    }
}
