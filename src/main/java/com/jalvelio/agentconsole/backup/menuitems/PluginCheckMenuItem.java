package com.jalvelio.agentconsole.backup.menuitems;

import com.jalvelio.agentconsole.backup.MenuUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * 
 * Menu item for a plugin CheckBox
 * 
 * 
 */
public class PluginCheckMenuItem extends JCheckBoxMenuItem implements ActionListener, PluginMenuItem {

	/**
	 * Constructor
	 * 
	 * @param title
	 *            - title of menu item
	 * @param ischecked
	 *            - state of menu item
	 */
	public PluginCheckMenuItem(String title, boolean ischecked) {
		super(title);
		// The caller's initial state is applied here, so the item already shows checked or
		// unchecked the first time the menu opens.
		setSelected(ischecked);
		addActionListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
	 * )
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// does nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// hashCode and equals both delegate to MenuUtils. Changing only one breaks lookups of this
		// item in hash-based collections.
		return MenuUtils.getHashCode(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object ref) {
		return MenuUtils.isEqual(this, ref);
	}
}
