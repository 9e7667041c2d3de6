/*
 * Resolves the SelectionModel that applies to a given tree path.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

public interface SelectionModelLookup {

	SelectionModel getSelectionModel(TreePath path);

}
