package com.jalvelio.util.file;

import java.io.File;
import java.io.IOException;

/** A file that was to be created exists already. */
public class FileAlreadyExistsException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final File file;

    public FileAlreadyExistsException(File file)
    {
        super("File already exists: " + file.getAbsolutePath());
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }
}
