/*
 * Answers the framework's query for extra invisible inclusions by delegating to a supplied
 * function, so the answer is whatever that function returns at the moment of each call.
 */
package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.selection.SelectionAdvisor;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Function;

public class WsbSelectionAdvisor implements SelectionAdvisor {
	private final Function<Boolean> wsbIsEnabledFunction;

	public WsbSelectionAdvisor(Function<Boolean> wsbIsEnabledFunction) {
		// A null function is refused up front instead of failing later in
		// extraInvisibleInclusions.
		if (wsbIsEnabledFunction == null) throw new ArgumentNullException("wsbIsEnabledFunction");
		this.wsbIsEnabledFunction = wsbIsEnabledFunction;
	}

	@Override
	public boolean extraInvisibleInclusions() {
		return wsbIsEnabledFunction.invoke();
	}
}
