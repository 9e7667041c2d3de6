package com.jalvelio.agentframework.backup;

import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.plugin.PluginImplUtil;
import com.jalvelio.agentframework.selection.BackupSetI;

/** A plug-in interface: told when a backup starts. */
public interface BackupStartListener
{
    void onBackupStart(Context context);

    /** What a plug-in gets to know about the starting backup. */
    interface Context
    {
        Logger getLogger();

        PluginImplUtil getPluginSpUtil();

        BackupSetI getBackupSet();

        BackupAnalysisI getBackupAnalysis();
    }
}
