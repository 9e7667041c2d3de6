/*
 * Reacts to framework backup events whose source is a restore command and ignores all others. For
 * each accepted event it builds a new PluginLogger around the command's logger. For event id 16 it
 * also calls getOptions on the command.
 */
package com.jalvelio.backup5.plugin.ntbackup.service;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.agentframework.restore.RestoreCommandI;

public class RestoreHandler implements BackupEventListener {
    private final PluginMetaInfo pluginInfo;
    private PluginLogger pluginLogger;

    /**
     * Create a new restore handler for the system state plugin.
     * 
     * @param pluginInfo
     *        The meta information of this plugin.
     */
    public RestoreHandler(final PluginMetaInfo pluginInfo) {
        this.pluginInfo = pluginInfo;
    }

    /**
     * @see com.jalvelio.agentframework.backup.BackupEventListener#handleBackupEvent(com.jalvelio.agentframework.backup.BackupEvent)
     */
    public void handleBackupEvent(final BackupEvent be) {
        if (!(be.getSource() instanceof RestoreCommandI)) {
            return;
        }
        RestoreCommandI rcmd = (RestoreCommandI) be.getSource();
        // Replaced on every accepted event, so the field holds the logger of the latest restore
        // command.
        pluginLogger = new PluginLogger(pluginInfo, rcmd.getLogger());

        // Only id 16 is handled; other ids stop once the logger is set up.
        switch (be.getId()) {
        case 16:
            rcmd.getOptions();
            break;
        }
    }
}
