package com.jalvelio.agentframework.gui.backupselectiontree;

/** Marks a listener that stands in where no real one was given, and ignores what it is told. */
public interface Dummy {
}
