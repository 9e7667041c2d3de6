/*
 * Gives the selected state of a check box or check box menu item, and null for any other source,
 * so callers can tell unknown from unchecked.
 */
package com.jalvelio.agentconsole.backup.tasks;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;

class CheckBoxUtils {

	private CheckBoxUtils() {
	}

	public static Boolean isChecked(Object source) {
		if (source instanceof JCheckBoxMenuItem) {
			return ((JCheckBoxMenuItem)source).isSelected();
		} else if (source instanceof JCheckBox) {
			return ((JCheckBox)source).isSelected();
		}

		return null;
	}
}
