package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentframework.gui.tasks.FileCopyTask;
import com.jalvelio.util.gui.FileCopyParameters;

import java.io.File;

/**
 * Task for copying the database from one location to another
 *
 */
class MoveDatabaseTask extends FileCopyTask
{
    public MoveDatabaseTask(FileCopyParameters params)
    {
        super(params);
    }

    /**
     * Before copying, points source and destination at the child folder, if one is set.
     *
     * @return true to start copying
     */
    @Override
    public boolean beforeCopy()
    {
        // Both ends move down to the child folder. For example, from /a to /b with child db copies
        // /a/db to /b/db. params is changed in place, so a second call would nest again.
        if(params.getChildFolderStart()!=null)
        {
            File childFrom = new File(params.getFrom(), params.getChildFolderStart());

            File childTo = new File(params.getTo(), params.getChildFolderStart());

            params.setFrom(childFrom);
            params.setTo(childTo);
        }

        return super.beforeCopy();
    }
}
