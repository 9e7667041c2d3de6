package com.jalvelio.selection;

/**
 * The common abstraction to describe node and item entries.
 */
public interface SelectionEntry {

	/**
	 * Calls the visitor's corresponding method for node and item entries.
	 *
	 * @param visitor The visitor; not {@code null}.
	 */
	void accept(SelectionEntryVisitor visitor);

}
