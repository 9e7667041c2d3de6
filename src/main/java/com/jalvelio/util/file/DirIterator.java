/*
 * Wraps a java.nio stream of paths, either a one-level list or a recursive walk, and hands out
 * FileInfo entries one at a time. hasMoreFiles pulls paths until one passes the name pattern and
 * the directory filter and has readable attributes, then caches it in next. nextFile hands over
 * that entry and clears the cache, and the Iterator methods delegate to these two. close releases
 * the stream's open directory handles.
 */
package com.jalvelio.util.file;

import com.jalvelio.util.invoke.itql.CloseIterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.log4j.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

/**
 * Lists one directory, or its files and those of its subdirectories, optionally only the entries whose name matches a
 * wildcard pattern and without the directories. Entries that vanish while listing are left out. Must be closed.
 */
public class DirIterator implements CloseIterator<FileInfo>
{
    private static final Logger log = Logger.getLogger(DirIterator.class);

    private final Stream<Path> stream;
    private final Iterator<Path> paths;
    private final String pattern;
    private final boolean includeDirectories;
    /**
     * The entry found by hasMoreFiles and not yet returned, or null if none is cached.
     */
    private FileInfo next;

    /**
     * Files.walk yields its start directory first, which skip(1) drops. The walk starts at the
     * real path, so nested entries come back under the resolved directory.
     */
    DirIterator(Path dir, String pattern, boolean includeDirectories, boolean recursive) throws IOException
    {
        // a file or missing folder fails in list, as a walk would not
        this.stream = recursive && Files.isDirectory(dir) ? Files.walk(dir.toRealPath()).skip(1) : Files.list(dir);
        this.paths = stream.iterator();
        this.pattern = pattern;
        this.includeDirectories = includeDirectories;
    }

    public boolean hasMoreFiles()
    {
        while (next == null)
        {
            Path path;
            try
            {
                // The stream reports a failed listing as UncheckedIOException; it is logged and
                // passed on.
                if (!paths.hasNext())
                    break;
                path = paths.next();
            }
            catch (UncheckedIOException e)
            {
                log.warn("Listing failed: " + e.getMessage());
                throw e;
            }
            // Only the file name is matched, with case as the system treats it: "*.xml" matches
            // ".../set.xml". In a walk, directories whose names do not match are still descended.
            if (pattern != null && !FilenameUtils.wildcardMatch(path.getFileName().toString(), pattern, IOCase.SYSTEM))
                continue;
            try
            {
                // An entry deleted after it was listed fails here and is skipped.
                FileInfo info = new FileInfo(path);
                if (includeDirectories || !info.isDirectory())
                    next = info;
            }
            catch (IOException e)
            {
                log.debug("Skipping " + path + ": " + e.getMessage());
            }
        }
        return next != null;
    }

    public FileInfo nextFile()
    {
        if (!hasMoreFiles())
            throw new NoSuchElementException();
        FileInfo result = next;
        next = null;
        return result;
    }

    @Override
    public boolean hasNext()
    {
        return hasMoreFiles();
    }

    @Override
    public FileInfo next()
    {
        return nextFile();
    }

    @Override
    public void close()
    {
        stream.close();
    }
}
