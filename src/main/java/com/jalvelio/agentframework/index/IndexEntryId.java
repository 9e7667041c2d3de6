package com.jalvelio.agentframework.index;

/**
 * Identifies a row of an index table.
 */
public interface IndexEntryId {

    /** The row id as text. */
    String getId();
}
