package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * Something that can be selected by its tree path.
 */
public interface Selectable {

	/**
	 * Returns the tree path that is being selected or unselected.
	 *
	 * @return The tree path; not {@code null}.
	 */
	TreePath getPath();

}
