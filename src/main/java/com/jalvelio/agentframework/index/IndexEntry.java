package com.jalvelio.agentframework.index;

/**
 * An entry of a sorted index table; entries are compared by name.
 */
public interface IndexEntry {

    String getName();
}
