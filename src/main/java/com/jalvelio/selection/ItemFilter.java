package com.jalvelio.selection;

/**
 * A filter matching items.
 */
public interface ItemFilter extends Filter<SelectionItem> {

	/**
	 * The one-argument constructors of ItemNameFilter and ItemTimeFilter both set this to true.
	 */
	boolean isRecursive();

	@Override
	boolean match(SelectionItem item);

}
