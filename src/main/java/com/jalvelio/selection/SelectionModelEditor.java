/*
 * Exposes the user, profile and system selection editors and builds a SelectionModel.
 */
package com.jalvelio.selection;

public interface SelectionModelEditor {

	UserSelectionEditor getUserSelectionEditor();

	ProfileSelectionEditor getProfileSelectionEditor();

	SystemSelectionEditor getSystemSelectionEditor();

	SelectionModel build();

}
