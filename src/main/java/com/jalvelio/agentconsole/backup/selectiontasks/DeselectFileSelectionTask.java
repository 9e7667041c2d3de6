/*
 * File-level deselect command with the file icon. It forwards every call unchanged to the task
 * wrapped at construction, so the request logic lives in that task and only the menu text and icon
 * differ.
 */
package com.jalvelio.agentconsole.backup.selectiontasks;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;

/**
 * Action for deselecting files
 */
public class DeselectFileSelectionTask extends SelectionTask {
    private final SelectionTask deselectTask;

    /**
     * Constructor
     *
     * @param deselectTask
     */
    public DeselectFileSelectionTask(SelectionTask deselectTask) {
        super("Deselect", AppImage.FILE);
        this.deselectTask = deselectTask;
    }

    /*
     * Delegates to the wrapped deselect task.
     */
    @Override
    public void perform(Selectable[] items, boolean checked, NodeFlag typeFlag) {
        deselectTask.perform(items, checked, typeFlag);
    }
}
