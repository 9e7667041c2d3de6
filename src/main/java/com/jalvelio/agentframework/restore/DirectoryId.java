/*
 * Wraps an index row id in an immutable value that compares, hashes and prints by that id; every
 * negative id maps to the shared INVALID instance, so -1 and -7 both yield it.
 */
package com.jalvelio.agentframework.restore;

import java.io.Serializable;

/** The id of a directory in a backup index (its row id); {@link #INVALID} for none. */
public final class DirectoryId implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final DirectoryId INVALID = new DirectoryId(-1);

    private final long id;

    private DirectoryId(long id)
    {
        this.id = id;
    }

    public static DirectoryId of(long id)
    {
        return id < 0 ? INVALID : new DirectoryId(id);
    }

    public static DirectoryId parseId(String id)
    {
        // Surrounding blanks are trimmed, so " 42 " gives id 42; non-numeric text throws
        // NumberFormatException and a negative number gives INVALID.
        return of(Long.parseLong(id.trim()));
    }

    public long getId()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DirectoryId && ((DirectoryId) o).id == id;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(id);
    }

    @Override
    public String toString()
    {
        return Long.toString(id);
    }
}
