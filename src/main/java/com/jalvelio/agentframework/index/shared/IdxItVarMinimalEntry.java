package com.jalvelio.agentframework.index.shared;

/**
 * Path, size and file reference number of an index entry, as text from the index database.
 */
public interface IdxItVarMinimalEntry {

    String getFullPath();

    boolean isDir();

    String getFileSize();

    String getDate();

    long getFrn();
}
