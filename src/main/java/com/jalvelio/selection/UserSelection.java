/*
 * Types the StandardSelection built by UserSelectionEditor and adds no members of its own.
 */
package com.jalvelio.selection;

public interface UserSelection extends StandardSelection {
}
