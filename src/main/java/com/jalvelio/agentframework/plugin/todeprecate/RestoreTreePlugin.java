package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.restore.FileRestoreLocationSupport;
import com.jalvelio.agentframework.restore.RestoreTreeGuiSupport;

/** A plug-in whose entries have their own nodes in the console's restore tree and their own restore files. */
public interface RestoreTreePlugin extends Plugin, RestoreTreeGuiSupport, FileRestoreLocationSupport {
}
