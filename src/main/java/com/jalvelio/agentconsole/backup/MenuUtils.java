/*
 * Compares and hashes menu items by class and display text, so two items of the same class with
 * equal text are equal.
 */
package com.jalvelio.agentconsole.backup;

import javax.swing.JMenuItem;

public class MenuUtils {

	private MenuUtils() {}

	public static int getHashCode(JMenuItem item) {
		return item.getText().hashCode();
	}

	public static boolean isEqual(JMenuItem item1, Object item2) {
		if ((item1 == null) || (item2 == null)) {
			return (item1 == item2);
		}
		if (! item1.getClass().equals(item2.getClass())) {
			return false;
		}
		return item1.getText().equals(((JMenuItem) item2).getText());
	}

}
