/*
 * Adds a "System State (using NTBackup)" item to the host window's settings menu, and clicking it
 * opens a modal SystemStateDialog over the host frame. initGUI first finds the menu-bar menu named
 * "settingsMenu" and then looks inside it for a child named "pluginMenu". The item goes into that
 * submenu when one exists, and straight into the settings menu otherwise. init and stop do
 * nothing, and no toolbar actions are offered.
 */
package com.jalvelio.backup5.plugin.ntbackup.gui;

import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.PluginLoadContext;
import com.jalvelio.agentframework.plugin.todeprecate.GuiPlugin;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class NtbackupPlugin extends AbstractPlugin implements GuiPlugin {
    /**
     * Plugin ID passed to the framework.
     */
    public static final String PLUGIN_ID = "25";

    /**
     * Saved in initGUI so the menu item's listener can parent each new dialog to the host frame.
     */
    private JFrame owner;

    /**
     * Create an instance of the system state plugin.
     * 
     * @param loadContext
     *        The context the plugin is loaded with.
     */
    public NtbackupPlugin(PluginLoadContext loadContext) {
        super(loadContext.getManifest(), PLUGIN_ID);
    }

    @Override
    public void init() throws PluginException {
    }

    @Override
    public void stop() {
    }

    @Override
    public void initGUI(JFrame parent, JToolBar toolBar, JTabbedPane tabs)
            throws PluginException {
        this.owner = parent;
        JMenuBar menuBar = parent.getJMenuBar();
        int cnt = menuBar.getMenuCount();
        JMenu settingsMenu = null;
        for (int i = 0; i < cnt; i++) {
            JMenu menu = menuBar.getMenu(i);
            String name = menu.getName();
            // Matches on Component.getName, not on the visible menu text, so the host must have
            // named its menu "settingsMenu". The first match wins.
            if (name != null && name.equals("settingsMenu")) {
                settingsMenu = menu;
                break;
            }
        }
        // Without a settings menu there is nowhere to attach the item, so GUI setup fails with a
        // PluginException.
        if (settingsMenu == null)
            throw new PluginException(this, "settings menu not found");
        Component comp = findMenuComponent(settingsMenu, "pluginMenu");
        JMenuItem menuItem = new JMenuItem("System State (using NTBackup)");
        menuItem.setActionCommand("systemStateSettings");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SystemStateDialog dialog = new SystemStateDialog(owner);
                dialog.setVisible(true);
            }
        });
        if (comp != null) {
            // The cast requires the child named "pluginMenu" to be a JMenu. Making it visible
            // shows the submenu even if the host had hidden it.
            JMenu pluginMenu = (JMenu) comp;
            pluginMenu.setVisible(true);
            pluginMenu.add(menuItem);
        } else {
            settingsMenu.add(menuItem);
        }
    }

    @Override
    public List<Action> getToolBarActions() {
        return null;
    }

    /**
     * Checks only the menu's direct children and returns the first whose name equals menuName, or
     * null when none matches.
     */
    private Component findMenuComponent(JMenu menu, String menuName) {
        int cnt = menu.getMenuComponentCount();
        for (int i = 0; i < cnt; i++) {
            Component comp = menu.getMenuComponent(i);
            String name = comp.getName();
            if (name != null && name.equals(menuName)) {
                return comp;
            }
        }
        return null;
    }
}
