/*
 * Marks files and folders as selected in a backup set, working in one of two modes chosen by
 * whether the manager's context reports running as a service. In service mode it checks the path
 * exists on disk, looks up the file-system selection node in the active backup set and replaces
 * that node's selection flags directly. In any other context, folders are selected through an RPC
 * client call and file selection is refused. Node lookup failures are rewrapped as IOException
 * with the original exception as cause.
 */
package com.jalvelio.backup5.plugin.signing;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.EnumSet;

public class SelectionHelper {

    /**
     * Mark a folder as included in the active backup set.
     *
     * @param f a folder to include, that exists
     * @throws IllegalStateException if the folder is excluded from the backup.
     */
    public void includeFolder(File f) throws IOException, IllegalStateException {
        // Null is rejected up front with a NullPointerException, before either mode tries to call
        // getAbsolutePath.
        if (f == null) {
            throw new NullPointerException("Can't select a null folder node");
        }
        if (Manager.getInstance().getContext().isService()) {
            // isDirectory is false both for a missing path and for a plain file, so passing a file
            // here also gives FileNotFoundException.
            if (!f.isDirectory()) {
                throw new FileNotFoundException("Can't include nonexistent folder " + f.getAbsolutePath());
            }
            FileSystemNode n;
            try {
                BackupSetI backupSet = Manager.getInstance().getBackupSetManager().getActiveBackupSet();
                // Selection node finder 
                n = backupSet.findFileSystemSelectionNode(f.getAbsolutePath(), true, true);
            } catch (Exception e1) {
                // Any lookup failure, checked or unchecked, is rethrown as an IOException carrying
                // the message and the original cause.
                IOException e = new IOException(e1.getMessage());
                e.initCause(e1);
                throw e;
            }
            if (n == null)
                throw new IOException("Node not found");
            // Excluded folders are refused before any flag is written, so this call never
            // overrides an exclusion. Otherwise the node's whole selection set is replaced by
            // USER, PERSISTENT and INCLUDED.
            if (((SelectionNode) n).isExcluded()) {
                throw new IllegalStateException("The backup folder is excluded and will not be backed up.");
            }
            ((SelectionNode) n).setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED));
        } else {
            try {
                // The folder is selected in the default backup set through the RPC service; this
                // side does no existence or exclusion check.
                MainRpcServices main = RpcFacade.client(MainRpcServices.class);
                main.selectDefaultBackupSetNode(f.getAbsolutePath());
            } catch (Exception e) {
                IOException e2 = new IOException("Unable to include folder: " + e.getMessage());
                e2.initCause(e);
                throw e2;
            }
        }
    }

    /**
     * Both public methods are thin wrappers, and the boolean decides whether the third flag is
     * INCLUDED or EXCLUDED.
     */
    public void excludeFile(File f) throws IOException, IllegalStateException {
        includeOrExcludeFile(f, false);
    }

    public void includeFile(File f) throws IOException, IllegalStateException {
        includeOrExcludeFile(f, true);
    }

    private void includeOrExcludeFile(File f, boolean include) throws IOException, IllegalStateException {
        // The action word only feeds error messages, for example "Can't exclude nonexistent file
        // /x/y".
        String action = include ? "include" : "exclude";
        if (f == null) {
            throw new NullPointerException(String.format("Can't %s a null file node", action));
        }
        if (Manager.getInstance().getContext().isService()) {
            // isFile is false for directories too, so a folder passed here is reported as a
            // nonexistent file.
            if (!f.isFile()) {
                throw new FileNotFoundException(String.format("Can't %s nonexistent file %s", action, f.getAbsolutePath()));
            }
            FileSystemNode n;
            try {
                BackupSetI backupSet = Manager.getInstance().getBackupSetManager().getActiveBackupSet();
                // Selection node finder
                n = backupSet.findFileSystemSelectionNode(f.getAbsolutePath(), true, true);
            } catch (Exception e1) {
                IOException e = new IOException(e1.getMessage());
                e.initCause(e1);
                throw e;
            }
            if (n == null)
                throw new IOException("Node not found");
            ((SelectionNode) n).setSelectionSet(EnumSet.of(
                    NodeFlag.USER,
                    NodeFlag.PERSISTENT,
                    include ? NodeFlag.INCLUDED : NodeFlag.EXCLUDED));
        } else {
            // File selection has no RPC path, so outside service mode both includeFile and
            // excludeFile throw UnsupportedOperationException.
            throw new UnsupportedOperationException("RPC Operation not supported");
        }
    }
}
