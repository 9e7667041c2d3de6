/*
 * Folder-level exclude command that turns its arguments into a SelectRequest and sends it to the
 * panel's currently active select listener. The request always carries the type flag plus USER and
 * PERSISTENT. EXCLUDED is added only when checked is true, so an unchecked call sends the same
 * request without it. It passes no icon to the base class, so getIcon returns null, and failures
 * are logged and shown in a dialog.
 */
package com.jalvelio.agentconsole.backup.selectiontasks;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentframework.gui.SelectRequest;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.util.MessageDialogUtils;

import java.util.EnumSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTree;

import org.apache.log4j.Logger;

/**
 * Action for excluding folders
 */
public class ExcludeFolderSelectionTask extends SelectionTask {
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
    public ExcludeFolderSelectionTask(final JComponent parent, final BackupSelectionPanel backupSelectionPanel, final JTree tree) {
        super("J_F_S_Exclude_Folder");
        this.parent = parent;
        this.backupSelectionPanel = backupSelectionPanel;
        this.tree = tree;
    }

    /*
     * Sends a persistent user request for the given items, marked excluded
     * when checked.
     */
    @Override
    public void perform(Selectable[] items, boolean checked, NodeFlag typeFlag) {
        try {
            // EnumSet is mutable, which lets EXCLUDED be added below. A null typeFlag makes
            // EnumSet.of throw, and the catch turns that into a dialog. If typeFlag is USER or
            // PERSISTENT, the set holds only two flags.
            Set<NodeFlag> flags = EnumSet.of(typeFlag, NodeFlag.USER, NodeFlag.PERSISTENT);
            if (checked)
                flags.add(NodeFlag.EXCLUDED);

            SelectRequest<Selectable> request = new SelectRequest<Selectable>(tree, items, new SelectionFlagSet(flags), null);
            backupSelectionPanel.getActiveSelectListener().sendRequest(request);
        }
        catch (Throwable e) {
            Logger.getRootLogger().error("Error excluding folder.", e);
            MessageDialogUtils.error(parent, e.getMessage());
        }
    }
}
