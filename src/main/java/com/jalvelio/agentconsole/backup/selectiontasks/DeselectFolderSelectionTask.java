/*
 * Folder-level deselect command. perform wraps the tree and the items in a SelectRequest that
 * carries no selection flags and sends it to the panel's currently active select listener. The
 * checked and typeFlag arguments are ignored. It passes no icon to the base class, so getIcon
 * returns null.
 */
package com.jalvelio.agentconsole.backup.selectiontasks;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentframework.gui.SelectRequest;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.util.MessageDialogUtils;

import javax.swing.JComponent;
import javax.swing.JTree;

import org.apache.log4j.Logger;

/**
 * Action for deselecting folders
 */
public class DeselectFolderSelectionTask extends SelectionTask {
    private final JComponent parent;
    private final BackupSelectionPanel backupSelectionPanel;
    private final JTree tree;

    /**
     * Constructor
     *
     * @param parent
     * @param backupSelectionPanel
     * @param tree
     */
    public DeselectFolderSelectionTask(final JComponent parent, final BackupSelectionPanel backupSelectionPanel, final JTree tree) {
        super("J_F_S_Deselect_Folder");
        this.parent = parent;
        this.backupSelectionPanel = backupSelectionPanel;
        this.tree = tree;
    }

    /*
     * Sends a request without selection flags for the given items.
     */
    @Override
    public void perform(Selectable[] items, boolean checked, NodeFlag typeFlag) {
        try {
            SelectRequest<Selectable> request = new SelectRequest<Selectable>(tree, items, null);
            backupSelectionPanel.getActiveSelectListener().sendRequest(request);
        }
        catch (Throwable e) {
            Logger.getRootLogger().error("Error deselecting folder.", e);
            MessageDialogUtils.error(parent, e.getMessage());
        }
    }
}
