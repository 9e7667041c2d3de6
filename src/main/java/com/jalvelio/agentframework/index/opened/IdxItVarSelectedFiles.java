package com.jalvelio.agentframework.index.opened;

/**
 * A selected file of the running backup.
 */
public class IdxItVarSelectedFiles {
    public String fullPath;
    public String parentPath;
    public String name;
    public long sizeBytes;
    /** Milliseconds. */
    public long lastModified;
    /** {@code InclusionAuthority.toChar()}, ' ' when unknown. */
    public char inclusionAuthority;
    /** {@code InclusionMethod.toChar()}, ' ' when unknown. */
    public char inclusionMethod;
}
