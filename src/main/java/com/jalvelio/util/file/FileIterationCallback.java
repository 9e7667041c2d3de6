package com.jalvelio.util.file;

import java.io.File;

/** Visits the entries of {@link FileUtils#eachFile}. */
public abstract class FileIterationCallback
{
    /** @return false to stop the iteration */
    public abstract boolean handleFile(File file);
}
