/*
 * Editor fixed to the Profile authority, turning its current rules into a profile selection.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ProfileSelectionEditor;

class BasicProfileSelectionEditor extends BasicStandardSelectionEditor implements ProfileSelectionEditor {

    BasicProfileSelectionEditor() {
        super(Authority.Profile);
    }

    /**
     * Snapshots the local rule tree, then the global rules, and wraps both in a new profile
     * selection.
     */
    @Override
    public BasicProfileSelection build() {
        ImmutableLocalRuleTree local = snapLocal();
        ImmutableGlobalRules global = snapGlobal();
        return new BasicProfileSelection(local, global);
    }
}
