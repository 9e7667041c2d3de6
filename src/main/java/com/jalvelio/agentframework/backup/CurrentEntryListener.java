package com.jalvelio.agentframework.backup;

/** Told of the entry the backup is working on. */
public interface CurrentEntryListener
{
    void currentEntry(String path);
}
