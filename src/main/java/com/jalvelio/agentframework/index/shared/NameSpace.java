package com.jalvelio.agentframework.index.shared;

/**
 * The database a backup property is stored in: the current index or the one being built.
 */
public enum NameSpace {
    /**
     * DEFAULT is the current index, NEW the index being built.
     */
    DEFAULT, NEW
}
