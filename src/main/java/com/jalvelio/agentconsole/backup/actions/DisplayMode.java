package com.jalvelio.agentconsole.backup.actions;

/**
 * Decides which selection actions are shown; ItemSelectionAction treats a null mode like ALWAYS.
 */
public enum DisplayMode {

    /**
     *  Displayed only when the selected item is a folder.
     */
    FOLDERS_ONLY,

    /**
     *  Displayed only when the selected item is a file.
     */
    FILES_ONLY,

    /**
     * Displayed only when the selected item is a plugin.
     */
    PLUGINS_ONLY,

    /**
     * Displayed when the selected item is a folder or a file.
     */
    FILESYSTEM,

    /**
     * any item is displayed
     */
    ALWAYS
}
