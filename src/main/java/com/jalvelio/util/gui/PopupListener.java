package com.jalvelio.util.gui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.TreePath;

/**
 * Shows a popup menu on the platform's popup trigger (right click); on a tree the node clicked is selected first,
 * and the menu listeners are told (menuSelected) so that they can prepare the menu's items.
 */
public class PopupListener extends MouseAdapter {

	/** Where the popup was last triggered, in the clicked component. */
	protected Point lastTriggerPos = new Point();

	private final JPopupMenu popup;
	private final List<MenuListener> menuListeners = new CopyOnWriteArrayList<MenuListener>();

	/** For subclasses that show their own menu in {@link #popupTrigger(MouseEvent)}. */
	public PopupListener() {
		this(null);
	}

	public PopupListener(JPopupMenu popup) {
		this.popup = popup;
	}

	public void addMenuListener(MenuListener listener) {
		menuListeners.add(listener);
	}

	public Point getLastTriggerPos() {
		return lastTriggerPos;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		check(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		check(e);
	}

	private void check(MouseEvent e) {
		if (e.isPopupTrigger()) {
			lastTriggerPos = e.getPoint();
			popupTrigger(e);
		}
	}

	/** Shows the menu. */
	protected void popupTrigger(MouseEvent e) {
		if (popup == null) {
			return;
		}
		if (e.getComponent() instanceof JTree) {
			JTree tree = (JTree) e.getComponent();
			TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			if (path != null && !tree.isPathSelected(path)) {
				tree.setSelectionPath(path);
			}
		}
		MenuEvent event = new MenuEvent(popup);
		for (MenuListener listener : menuListeners) {
			listener.menuSelected(event);
		}
		popup.show(e.getComponent(), e.getX(), e.getY());
	}
}
