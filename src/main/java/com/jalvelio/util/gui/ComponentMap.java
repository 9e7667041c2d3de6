package com.jalvelio.util.gui;

import javax.swing.JComponent;

/** Finds the components of a form by their names. */
public interface ComponentMap {

	/** The component of the name, or null. */
	JComponent getComponent(String name);
}
