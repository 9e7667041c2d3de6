package com.jalvelio.util.tree;

import java.util.Iterator;

/** A tree given by its root and how to reach the children of a node. */
public interface TreeI<T> {

	T getRoot();

	boolean canHaveChildren(T node);

	/** The id of the node among its siblings (e.g. its name). */
	String getSuid(T node);

	/** The child of the parent with the given id. */
	T getChild(T parent, String childSuid);

	Iterator<T> getChildIterator(T parent);
}
