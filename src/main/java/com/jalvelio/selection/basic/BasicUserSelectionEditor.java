/*
 * An editor for user selections whose rules all carry the User authority; build turns it into a
 * BasicUserSelection.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.UserSelectionEditor;

class BasicUserSelectionEditor extends BasicStandardSelectionEditor implements UserSelectionEditor {

	BasicUserSelectionEditor() {
		super(Authority.User);
	}

	/**
	 * The local and global snapshots are taken together here, so both halves of the selection
	 * reflect the same point in editing.
	 */
	@Override
	public BasicUserSelection build() {
		final ImmutableLocalRuleTree local = this.snapLocal();
		final ImmutableGlobalRules global = this.snapGlobal();
		return new BasicUserSelection(local, global);
	}

}
