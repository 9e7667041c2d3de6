package com.jalvelio.agentframework.gui.backupselectiontree;

/** Told of the child nodes loaded into a tree. */
public interface TreeNodeLoadListener<T> {

	void nodeChanged(T node);

	void addChildren(boolean sort, T parent, T[] children);
}
