/*
 * Decides, for an index entry whose file or directory has disappeared, whether the entry can be
 * dropped or must be kept. Both removal methods check in the same order. An entry on a missing
 * volume is kept, and so is a plug-in path whose plug-in asks for it. An entry whose backup set
 * key still leaves something after excluding this handler's key is also kept. Otherwise the
 * removal is logged. A kept entry is signalled by returning the old entry as the error value, and
 * a dropped one by returning success true.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.gui.backupselectiontree.SelectionFileSetI;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.PluginBackupSetI;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.exceptions.ArgumentNullException;

import org.apache.log4j.Logger;

public class DiffRemovedHandler {
    private final Logger log4j = Logger.getLogger(DiffRemovedHandler.class);
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final SelectionFileSetI selectionSet;
    private final RunContextI runContext;
    private final BackupSetI backupSet;
    private final BackupSetKey backupSetKey;
    /**
     * Localized removal text with a trailing space, so the logged line reads as message, space,
     * path.
     */
    private final String removedMsg;

    /**
     * Only logger and backupSet are checked for null, but logMessages is read right away, so it
     * must be non-null as well.
     */
    public DiffRemovedHandler(com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages, RunContextI runContext, SelectionFileSetI selectionSet, BackupSetI backupSet, BackupSetKey backupSetKey) {
        if (logger == null) {
            throw new ArgumentNullException("logger");
        }
        if (backupSet == null) {
            throw new ArgumentNullException("backupSet");
        }
        this.logger = logger;
        this.selectionSet = selectionSet;
        this.runContext = runContext;
        this.backupSet = backupSet;
        this.backupSetKey = backupSetKey;
        removedMsg = logMessages.getString("B_C_Removed") + " ";
    }

    public Result<Boolean, IndexRowEntryI> removedDir(IndexRowEntryI oldEntry) {
        if (log4j.isDebugEnabled()) {
            log4j.debug("Removing dir entry: " + oldEntry.getName());
        }

        // Checked first, so an entry on a missing volume is kept even when it is a plug-in path.
        if (this.selectionSet.onMissingVolume(oldEntry.getName())) {
            return Result.createError(oldEntry);
        }

        String directoryName;
        // For plug-in paths the logged name is the path part parsed by PluginPath, not the raw
        // entry name.
        if (PluginPath.isPluginPath(oldEntry.getName())) {
            PluginPath pp = PluginPath.parse(oldEntry.getName());
            directoryName = pp.getPath();

            // if the keep resource is returning true we need to keep it otherwise we can drop the plug in
            // resource from our backup.
            if (keepPluginResource(pp)) {
                return Result.createError(oldEntry);
            }
        } else {
            directoryName = oldEntry.getName();
        }

        if (!oldEntry.getBackupSetKey().exclude(this.backupSetKey).isEmpty()) {
            return Result.createError(oldEntry);
        }

        // Reached only when every keep check failed, and the log line is the only effect because
        // the old entry is not modified.
        this.logger.logFine(removedMsg + directoryName);

        return Result.createSuccess(true);
    }

    /**
     * Same checks in the same order as removedDir; only the debug text differs.
     */
    public Result<Boolean, IndexRowEntryI> removedFile(IndexRowEntryI oldEntry) {
        if (log4j.isDebugEnabled()) {
            log4j.debug("Removing file entry: " + oldEntry.getName());
        }

        if (this.selectionSet.onMissingVolume(oldEntry.getName())) {
            return Result.createError(oldEntry);
        }

        String entryName;
        if (PluginPath.isPluginPath(oldEntry.getName())) {
            PluginPath pp = PluginPath.parse(oldEntry.getName());
            entryName = pp.getPath();

            // if the keep resource is returning true we need to keep it otherwise we can drop the plug in
            // resource from our backup.
            if (keepPluginResource(pp)) {
                return Result.createError(oldEntry);
            }
        } else {
            entryName = oldEntry.getName();
        }

        if (!oldEntry.getBackupSetKey().exclude(this.backupSetKey).isEmpty()) {
            return Result.createError(oldEntry);
        }

        this.logger.logFine(removedMsg + entryName);
        return Result.createSuccess(true);
    }

    /**
     * Returns false when the plug-in id is unknown or the plug-in has no TreePlugin interface, so
     * such resources are dropped. Returns true when the plug-in backup set or its root node is
     * missing, or when any exception occurs, so doubt keeps the resource. Otherwise the plug-in's
     * own keepResourceInBackup answer decides.
     */
    private boolean keepPluginResource(PluginPath pp) {
        Plugin p = runContext.getPluginById(pp.getId());
        if (p != null) {
            TreePlugin<?> tp = PluginUtil.queryPluginInterface(p, TreePlugin.class);
            if (tp != null) {
                try {
                    PluginBackupSetI pbs = this.backupSet.getPluginBackupSet(tp);
                    if (pbs == null) {
                        return true;
                    }
                    SelectionNode sn = pbs.getPluginRootNode();
                    if (sn == null) {
                        return true;
                    }

                    // The plug-in gets its root selection node and the path part of the parsed
                    // PluginPath.
                    return tp.keepResourceInBackup(sn, pp.getPath());
                } catch (Exception ex) {
                    logger.logError("Could not determine whether plug-in node should be kept - defaulted to true", ex);
                    return true;
                }
            }
        }
        return false;
    }
}
