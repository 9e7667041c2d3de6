package com.jalvelio.util.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Fills a menu or a popup menu. The menu listeners prepare the items whenever the menu is about to show: a menu
 * tells them itself; a popup's are told by whoever shows it ({@link #fireMenuSelected()}, {@link PopupListener}).
 */
public class JMenuBuilder<T extends JComponent> {

	private final T menu;
	private final List<MenuListener> menuListeners = new ArrayList<MenuListener>();

	private JMenuBuilder(T menu) {
		this.menu = menu;
	}

	public static JMenuBuilder<JMenu> create(JMenu menu) {
		return new JMenuBuilder<JMenu>(menu);
	}

	public static JMenuBuilder<JPopupMenu> createPopup(String label) {
		return new JMenuBuilder<JPopupMenu>(new JPopupMenu(label));
	}

	public T getComponent() {
		return menu;
	}

	public void addItem(JMenuItem item) {
		if (menu instanceof JMenu) {
			((JMenu) menu).add(item);
		} else {
			menu.add(item);
		}
	}

	public void addItem(AbstractAction action) {
		addItem(new JMenuItem(action));
	}

	public void addSeparator() {
		if (menu instanceof JMenu) {
			((JMenu) menu).addSeparator();
		} else {
			((JPopupMenu) menu).addSeparator();
		}
	}

	/** The menu's items and separators. */
	public Component[] getItems() {
		return menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents();
	}

	public void removeAll() {
		if (menu instanceof JMenu) {
			((JMenu) menu).removeAll();
		} else {
			menu.removeAll();
		}
	}

	public void setMnemonic(int mnemonic) {
		((JMenu) menu).setMnemonic(mnemonic);
	}

	public void addMenuListener(MenuListener listener) {
		menuListeners.add(listener);
		if (menu instanceof JMenu) {
			((JMenu) menu).addMenuListener(listener);
		}
	}

	public Iterable<MenuListener> getMenuListeners() {
		return menuListeners;
	}

	/** Tells the menu listeners the menu is about to show. */
	public void fireMenuSelected() {
		MenuEvent event = new MenuEvent(menu);
		for (MenuListener listener : menuListeners) {
			listener.menuSelected(event);
		}
	}
}
