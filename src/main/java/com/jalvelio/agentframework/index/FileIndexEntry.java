/*
 * Holds one file row of an index table as an immutable value: id, name, size, last-modified time,
 * and optional meta and extra data. As with directory entries, the caller picks the id type.
 */
package com.jalvelio.agentframework.index;

/**
 * A file of an index table; the name is encoded and relative to its directory.
 */
public class FileIndexEntry<TId> implements IndexEntry {
    private final TId id;
    private final String name;
    private final long size;
    private final long lastModified;
    private final MetaData meta;
    private final ExtraData extra;

    public FileIndexEntry(TId id, String name, long size, long lastModified, MetaData meta, ExtraData extra) {
        this.id = id;
        this.name = name;
        this.size = size;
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

    public long getSize() {
        return size;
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

    /**
     * Prints the name followed by the id in brackets, for example "a.txt [12]" for the name a.txt
     * and the id 12.
     */
    @Override
    public String toString() {
        return name + " [" + id + "]";
    }
}
