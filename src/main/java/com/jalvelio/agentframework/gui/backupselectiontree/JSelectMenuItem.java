package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionMode;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

/**
 * A menu item with a selection state shown by its icon; each click moves the state on (not applied, include,
 * exclude) before the item's action listeners are told.
 */
public class JSelectMenuItem extends JMenuItem {

	private static final long serialVersionUID = 1L;

	private SelectionMode state;

	public JSelectMenuItem(String text) {
		super(text);
		setState(SelectionMode.NOT_APPLICABLE);
	}

	public SelectionMode getState() {
		return state;
	}

	public void setState(SelectionMode state) {
		this.state = state != null ? state : SelectionMode.NOT_APPLICABLE;
		switch (this.state) {
		case INCLUDE:
			setIcon(Selection.INCLUDED_BY_USER.getInclusionIcon());
			break;
		case EXCLUDE:
			setIcon(Selection.EXCLUDED_BY_USER.getInclusionIcon());
			break;
		default:
			setIcon(ImageCache.getIcon(AppImage.FILE));
		}
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		setState(state == SelectionMode.NOT_APPLICABLE ? SelectionMode.INCLUDE
				: state == SelectionMode.INCLUDE ? SelectionMode.EXCLUDE : SelectionMode.NOT_APPLICABLE);
		super.fireActionPerformed(event);
	}
}
