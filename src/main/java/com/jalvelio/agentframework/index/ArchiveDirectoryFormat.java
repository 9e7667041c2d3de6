package com.jalvelio.agentframework.index;

/**
 * Format in which the index of a stored backup is kept.
 */
public enum ArchiveDirectoryFormat {
    /** An index file (see {@link IndexFile}). */
    IndexFile,
    /** An index database. */
    Database
}
