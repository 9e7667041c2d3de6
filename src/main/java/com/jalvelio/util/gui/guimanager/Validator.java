package com.jalvelio.util.gui.guimanager;

/** A form that checks its values before they are saved. */
public interface Validator {

	void validateSettings() throws Exception;
}
