/*
 * File-level include command with the included-file icon. It forwards every call unchanged to the
 * task wrapped at construction, so the request logic lives in that task and only the menu text and
 * icon differ.
 */
package com.jalvelio.agentconsole.backup.selectiontasks;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;

/**
 * Action for including files
 */
public class IncludeFileSelectionTask extends SelectionTask {
    private final SelectionTask includeTask;

    /**
     * Constructor
     *
     * @param includeTask
     */
    public IncludeFileSelectionTask(SelectionTask includeTask) {
        super("Select", AppImage.INCLUDED_FILE);
        this.includeTask = includeTask;
    }

    /*
     * Delegates to the wrapped include task.
     */
    @Override
    public void perform(Selectable[] items, boolean checked, NodeFlag typeFlag) {
        includeTask.perform(items, checked, typeFlag);
    }
}
