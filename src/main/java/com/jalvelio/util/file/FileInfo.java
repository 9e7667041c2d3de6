/*
 * Reads an entry's basic attributes once, without following links, and keeps them as a snapshot.
 * The getters report the values from that moment, not the file's current state.
 */
package com.jalvelio.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/** What a directory listing tells of one entry. */
public class FileInfo
{
    private final File file;
    private final boolean directory;
    private final boolean link;
    private final boolean hidden;
    private final long size;

    public FileInfo(Path path) throws IOException
    {
        // Without following links, a link to a directory reports isDirectory false, and its size
        // is that of the link itself.
        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        this.file = path.toFile();
        this.link = attrs.isSymbolicLink();
        this.directory = attrs.isDirectory();
        this.size = attrs.size();
        // Hidden is read by a separate call, which can also throw IOException and so fail
        // construction.
        this.hidden = Files.isHidden(path);
    }

    public File getFile()
    {
        return file;
    }

    public String getPath()
    {
        return file.getPath();
    }

    public String getFileName()
    {
        return file.getName();
    }

    public String getParentPath()
    {
        // This is null for a path without a parent part, such as "a.txt".
        return file.getParent();
    }

    public long getFileSize()
    {
        return size;
    }

    public boolean isDirectory()
    {
        return directory;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public boolean isLink()
    {
        return link;
    }

    @Override
    public String toString()
    {
        return getPath();
    }
}
