package com.jalvelio.agentframework.restore;

import com.jalvelio.agentframework.plugin.todeprecate.PluginFile;

/** A plug-in interface: tells where the plug-in's entries are restored as files. */
public interface FileRestoreLocationSupport
{
    /** @return whether the extract path may be adapted to the plug-in's entries */
    boolean allowAdaptExtractPath();

    PluginFile getRestoreFile(String pluginPath, String fullPath);
}
