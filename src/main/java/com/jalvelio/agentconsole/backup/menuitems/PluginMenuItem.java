package com.jalvelio.agentconsole.backup.menuitems;

/**
 * Common interface for all backup select tree plugin menu items
 */
public interface PluginMenuItem {
}
