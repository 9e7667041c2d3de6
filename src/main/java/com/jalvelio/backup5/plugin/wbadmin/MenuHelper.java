package com.jalvelio.backup5.plugin.wbadmin;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Class for easily finding the main menu "Settings",
 * setup the "Plug-in Menu" and add menu item sublings not
 * implementing the usual PluginPanel stuff
 */
public class MenuHelper {

    /**
     * Finds the "Plugin Menu" if present and directly
     * adds the menu item or, if not present, adds the menu item
     * directly to the "Settings" menu
     *
     * @param parent
     * @param action
     */
    public void addMenuItem(
            JFrame parent,
            Action action
    ) {
        // get the menu bar
        JMenuBar menuBar = parent.getJMenuBar();
        // The settings menu is found by component name, not by its visible text.
        int cnt = menuBar.getMenuCount();
        JMenu settingsMenu = null;
        for (int i = 0; i < cnt; ++i) {
            JMenu menu = menuBar.getMenu(i);
            String name = menu.getName();
            if (name != null && name.equals("settingsMenu")) {
                settingsMenu = menu;
                break;
            }
        }
        // Without a menu named "settingsMenu" the item cannot be placed at all.
        if (settingsMenu == null)
            throw new RuntimeException("settings menu not found");

        // look for "plugin" menu
        Component comp = findMenuComponent(settingsMenu, "pluginMenu");
        final JMenuItem menuItem = new JMenuItem(action);
        if (comp != null) {
            // found - add to it
            JMenu pluginMenu = (JMenu) comp;
            // The plug-in menu is made visible when an item is added, so it can stay hidden while
            // empty.
            pluginMenu.setVisible(true);
            pluginMenu.add(menuItem);
        }
        else {
            // not found - just add directly
            settingsMenu.add(menuItem);
        }
    }

    /**
     * Searches only direct children of the menu; returns null when no component has the name.
     */
    private Component findMenuComponent(JMenu menu, String menuName) {
        final int cnt = menu.getMenuComponentCount();
        for (int i = 0; i < cnt; ++i) {
            Component comp = menu.getMenuComponent(i);
            String name = comp.getName();
            if (name != null && name.equals(menuName)) {
                return comp;
            }
        }
        return null;
    }
}
