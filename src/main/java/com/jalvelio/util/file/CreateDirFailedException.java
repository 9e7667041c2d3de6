/*
 * An IOException that also carries the directory whose creation failed, so the caller can name
 * that directory.
 */
package com.jalvelio.util.file;

import java.io.File;
import java.io.IOException;

/** A directory could not be created. */
public class CreateDirFailedException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final File failedDir;

    public CreateDirFailedException(String message, File failedDir)
    {
        super(message);
        this.failedDir = failedDir;
    }

    public File getFailedDir()
    {
        return failedDir;
    }
}
