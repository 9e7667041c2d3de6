/*
 * Edits a standard selection and builds the result as a UserSelection.
 */
package com.jalvelio.selection;

public interface UserSelectionEditor extends StandardSelectionEditor {

	UserSelection build();

}
