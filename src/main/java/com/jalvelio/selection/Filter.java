/*
 * Tests whether a selectable of type E matches, and passes itself to a FilterVisitor.
 */
package com.jalvelio.selection;

public interface Filter<E extends Selectable> {

	boolean match(E selectable);

	void accept(FilterVisitor visitor);

}
