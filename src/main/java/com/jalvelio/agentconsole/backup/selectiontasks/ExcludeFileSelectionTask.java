/*
 * File-level exclude command with the excluded-file icon. It forwards every call unchanged to the
 * task wrapped at construction, so the request logic lives in that task and only the menu text and
 * icon differ.
 */
package com.jalvelio.agentconsole.backup.selectiontasks;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;

/**
 * Action for excluding files
 */
public class ExcludeFileSelectionTask extends SelectionTask {
    private final SelectionTask excludeTask;

    /**
     * Constructor
     *
     * @param excludeTask
     */
    public ExcludeFileSelectionTask(SelectionTask excludeTask) {
        super("Exclude", AppImage.EXCLUDED_FILE);
        this.excludeTask = excludeTask;
    }

    /*
     * Delegates to the wrapped exclude task.
     */
    @Override
    public void perform(Selectable[] items, boolean checked, NodeFlag typeFlag) {
        excludeTask.perform(items, checked, typeFlag);
    }
}
