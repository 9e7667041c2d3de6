/*
 * A concrete user selection that takes all of its query behaviour from BasicStandardSelection.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.UserSelection;

class BasicUserSelection extends BasicStandardSelection implements UserSelection {

	BasicUserSelection(ImmutableLocalRuleTree local, ImmutableGlobalRules global) {
		super(local, global);
	}

	/**
	 * Keeps relative selections as BasicUserSelection so that they still satisfy UserSelection.
	 */
	@Override
	protected BasicStandardSelection createRelativeSelection(ImmutableLocalRuleTree relativeLocal,
			ImmutableGlobalRules relativeGlobal) {
		return new BasicUserSelection(relativeLocal, relativeGlobal);
	}

}
