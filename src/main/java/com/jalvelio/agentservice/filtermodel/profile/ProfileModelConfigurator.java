/*
 * Applies a profile register to the profile editor. Its global exclusions and excluded items
 * always go in; its inclusions go in only when the default backup set is configured.
 */
package com.jalvelio.agentservice.filtermodel.profile;

import com.jalvelio.agentservice.filtermodel.GlobalModelConfigurator;
import com.jalvelio.common.TreePath;
import com.jalvelio.selection.ProfileSelectionEditor;
import com.jalvelio.selection.SelectionModelEditor;

/**
 * Puts the profile's selection into the profile selection; its inclusions hold for the default backup set only.
 */
public class ProfileModelConfigurator extends GlobalModelConfigurator {

	private final ProfileFilterRegister register;
	private final boolean defaultSet;

	public ProfileModelConfigurator(ProfileFilterRegister register, boolean defaultSet) {
		this.register = register;
		this.defaultSet = defaultSet;
	}

	@Override
	public void configure(SelectionModelEditor editor) {
		ProfileSelectionEditor profile = editor.getProfileSelectionEditor();
		// The global exclusions go first, into the same profile editor that then takes the path
		// rules.
		configure(profile, register);
		if (defaultSet) {
			for (TreePath path : register.getInclusions()) {
				profile.includeNode(path);
			}
		}
		// Excluded items are not limited to the default set.
		for (TreePath path : register.getExcludedItems()) {
			profile.excludeItem(path);
		}
	}
}
