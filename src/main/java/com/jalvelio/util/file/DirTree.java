/*
 * Presents a directory as a tree of FileInfo nodes, where a node's id is its file name. Children
 * come from a one-level listing. Links are leaves because canHaveChildren rejects them, so a walk
 * cannot loop through a linked directory.
 */
package com.jalvelio.util.file;

import com.jalvelio.util.tree.TreeI;

import org.apache.log4j.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** The tree of the files under a directory (links are not followed). */
public class DirTree implements TreeI<FileInfo>
{
    private static final Logger log = Logger.getLogger(DirTree.class);

    private final FileInfo root;

    public DirTree(String rootPath)
    {
        try
        {
            this.root = new FileInfo(Paths.get(rootPath));
        }
        catch (IOException e)
        {
            // A root whose attributes cannot be read makes construction fail unchecked.
            throw new UncheckedIOException(e);
        }
    }

    public FileInfo getRoot()
    {
        return root;
    }

    public boolean canHaveChildren(FileInfo node)
    {
        return node.isDirectory() && !node.isLink();
    }

    public String getSuid(FileInfo node)
    {
        return node.getFileName();
    }

    @Override
    public FileInfo getChild(FileInfo parent, String name)
    {
        try
        {
            // A missing or unreadable child gives null rather than an exception.
            return new FileInfo(parent.getFile().toPath().resolve(name));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** Lists the children at once, so that no listing stays open while the tree is walked. */
    @Override
    public Iterator<FileInfo> getChildIterator(FileInfo parent)
    {
        if (!canHaveChildren(parent))
            return Collections.emptyIterator();
        // The listing is copied into a list and closed by the try block before the copy is
        // returned.
        try (DirIterator it = DirIteratorFactory.createIterator(parent.getPath()))
        {
            List<FileInfo> children = new ArrayList<>();
            while (it.hasMoreFiles())
                children.add(it.nextFile());
            return children.iterator();
        }
        catch (IOException e)
        {
            // A directory that cannot be listed is shown as empty, with a warning logged.
            log.warn("Cannot list " + parent.getPath() + ": " + e.getMessage());
            return Collections.emptyIterator();
        }
    }
}
