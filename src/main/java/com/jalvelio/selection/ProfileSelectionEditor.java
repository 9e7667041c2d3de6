/*
 * Edits a standard selection and builds the result as a ProfileSelection.
 */
package com.jalvelio.selection;

public interface ProfileSelectionEditor extends StandardSelectionEditor {

	ProfileSelection build();
}
