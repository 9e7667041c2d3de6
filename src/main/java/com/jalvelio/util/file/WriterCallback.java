package com.jalvelio.util.file;

import java.io.Writer;

/** Writes the content of a file for {@link FileTemplate}. */
public abstract class WriterCallback
{
    public abstract void write(Writer writer) throws Exception;
}
