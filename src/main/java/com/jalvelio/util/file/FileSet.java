package com.jalvelio.util.file;

import java.io.File;
import java.io.Serializable;

/** A set of files, as passed between the console and the service. */
public class FileSet implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final File[] files;

    public FileSet(File[] files)
    {
        this.files = files;
    }

    public File[] getFiles()
    {
        return files;
    }
}
