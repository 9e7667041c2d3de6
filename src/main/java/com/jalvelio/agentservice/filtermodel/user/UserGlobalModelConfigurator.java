/*
 * Applies a UserGlobalFilterRegister to a selection model. It hands only the user part of the
 * editor to the inherited configure, so no other part of the selection is touched.
 */
package com.jalvelio.agentservice.filtermodel.user;

import com.jalvelio.agentservice.filtermodel.GlobalModelConfigurator;
import com.jalvelio.selection.SelectionModelEditor;

/**
 * Puts the user's global exclusions into the user selection.
 */
public class UserGlobalModelConfigurator extends GlobalModelConfigurator {

	private final UserGlobalFilterRegister register;

	public UserGlobalModelConfigurator(UserGlobalFilterRegister register) {
		this.register = register;
	}

	@Override
	public void configure(SelectionModelEditor editor) {
		// Delegates to the superclass's two-argument configure with the user selection editor and
		// the register given at construction.
		configure(editor.getUserSelectionEditor(), register);
	}
}
