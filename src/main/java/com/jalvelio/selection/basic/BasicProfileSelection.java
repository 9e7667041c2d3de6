/*
 * Selection holding profile-level rules; it overrides only the relative-selection hook, so
 * relative selections made from it are again BasicProfileSelection objects.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.ProfileSelection;

class BasicProfileSelection extends BasicStandardSelection implements ProfileSelection {
    BasicProfileSelection(ImmutableLocalRuleTree local, ImmutableGlobalRules global) {
        super(local, global);
    }

    @Override
    protected BasicStandardSelection createRelativeSelection(ImmutableLocalRuleTree relativeLocal, ImmutableGlobalRules relativeGlobal) {
        return new BasicProfileSelection(relativeLocal, relativeGlobal);
    }
}
