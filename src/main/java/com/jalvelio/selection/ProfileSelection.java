/*
 * Types the StandardSelection built by ProfileSelectionEditor and adds no members of its own.
 */
package com.jalvelio.selection;

public interface ProfileSelection extends StandardSelection {
}
