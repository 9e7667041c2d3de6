package com.jalvelio.util.gui.xuml.controls;

/** Reads and writes the values of a form's controls by the controls' names. */
public interface AccessorFactory {

	/** The value shown by the control of the name (null when there is no such control). */
	Object getValue(String name);

	/** Shows the value in the control of the name. */
	void setValue(String name, Object value);
}
