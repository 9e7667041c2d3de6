package com.jalvelio.agentframework.restore;

import java.io.File;

/** Asks the user what to do when a restore meets a problem. */
public interface RestoreFileCallback
{
    /** @return whether to go on after a directory could not be created */
    boolean createDirFail(File dir);

    /** @return whether to go on after a file could not be created */
    boolean createFileFail(File file);

    /** @return what to do with a file that exists already (the answer codes of the implementation) */
    int fileExists(File oldFile, RestoreSetEntry newFile);
}
