package com.jalvelio.util.file;

import com.jalvelio.util.invoke.itql.CloseIterator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Opens directory listings (see {@link DirIterator}). */
public final class DirIteratorFactory
{
    private DirIteratorFactory()
    {
    }

    /** Lists every entry of the directory. */
    public static DirIterator createIterator(String dir) throws IOException
    {
        return createIterator(dir, null, true, false);
    }

    /**
     * Lists the files (not the directories) of the directory.
     *
     * @param pattern wildcard pattern (* and ?) the names must match, null for all
     * @param recursive whether the files of its subdirectories are listed too
     * @throws FileNotFoundException if the directory does not exist
     */
    public static DirIterator createIterator(String dir, String pattern, boolean recursive) throws IOException
    {
        return createIterator(dir, pattern, false, recursive);
    }

    static DirIterator createIterator(String dir, String pattern, boolean includeDirectories, boolean recursive)
            throws IOException
    {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Directory listing interrupted");
        Path path = Paths.get(dir);
        try
        {
            return new DirIterator(path, pattern, includeDirectories, recursive);
        }
        catch (NoSuchFileException | NotDirectoryException e)
        {
            throw new FileNotFoundException(dir + (Files.exists(path) ? " is not a directory" : " not found"));
        }
    }

    public static CloseIterator<FileInfo> create(String dir) throws IOException
    {
        return createIterator(dir);
    }

    public static CloseIterator<FileInfo> create(String dir, String pattern, boolean recursive) throws IOException
    {
        return createIterator(dir, pattern, recursive);
    }
}
