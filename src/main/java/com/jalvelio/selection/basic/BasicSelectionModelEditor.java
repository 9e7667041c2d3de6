/*
 * Public entry point for building a selection model: holds one editor per layer, returns the same
 * editor instances from its getters, and build turns each into a selection and joins them into a
 * BasicSelectionModel.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.SelectionModelEditor;

public class BasicSelectionModelEditor implements SelectionModelEditor {

    private final BasicSystemSelectionEditor systemSelection;
    private final BasicProfileSelectionEditor profileSelection;
    private final BasicUserSelectionEditor userSelection = new BasicUserSelectionEditor();

    public BasicSelectionModelEditor() {
        profileSelection = new BasicProfileSelectionEditor();
        systemSelection = new BasicSystemSelectionEditor();
    }

    @Override
    public BasicUserSelectionEditor getUserSelectionEditor() {
        return userSelection;
    }

    @Override
    public BasicProfileSelectionEditor getProfileSelectionEditor() {
        return profileSelection;
    }

    @Override
    public BasicSystemSelectionEditor getSystemSelectionEditor() {
        return systemSelection;
    }

    @Override
    public BasicSelectionModel build() {
        // Argument order must match the model constructor: system, profile, user.
        return new BasicSelectionModel(systemSelection.build(), profileSelection.build(), userSelection.build());
    }
}
