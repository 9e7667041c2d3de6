package com.jalvelio.util.file.nativefs;

import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.util.file.FileUtils;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A symbolic link as the index keeps it: its metadata is the text "symlink:" and the target. Links are recreated
 * at restore instead of being downloaded.
 */
public class SymLink
{
    private static final Logger log = Logger.getLogger(SymLink.class);
    private static final String PREFIX = "symlink:";

    private String target;
    private String linkName;

    public static String createMetaData(String target)
    {
        return PREFIX + target;
    }

    public static boolean isSymLink(MetaData meta)
    {
        return isSymLink(meta, null);
    }

    /** @param link filled with the link target if the metadata is a link's (may be null) */
    public static boolean isSymLink(MetaData meta, SymLink link)
    {
        if (meta == null || !meta.isPresent())
            return false;
        String text = new String(meta.getData(), StandardCharsets.UTF_8);
        if (!text.startsWith(PREFIX))
            return false;
        if (link != null)
            link.target = text.substring(PREFIX.length());
        return true;
    }

    public String getTarget()
    {
        return target;
    }

    public void setLinkName(String linkName)
    {
        this.linkName = linkName;
    }

    /**
     * Creates the link: at its own path if extractPath is null, else below extractPath with the full path (recurse)
     * or the name only. A failure is logged.
     */
    public void create(String extractPath, boolean recurse)
    {
        File link;
        if (extractPath == null)
            link = new File(linkName);
        else if (recurse)
        {
            String[] parts = FileUtils.toTreePath(linkName);
            link = new File(extractPath);
            for (int i = FileUtils.getVolume(linkName) != null ? 1 : 0; i < parts.length; i++)
                link = new File(link, parts[i]);
        }
        else
            link = new File(extractPath, new File(linkName).getName());
        try
        {
            Files.createDirectories(link.getAbsoluteFile().getParentFile().toPath());
            Files.deleteIfExists(link.toPath());
            Files.createSymbolicLink(link.toPath(), Paths.get(target));
        }
        catch (IOException | UnsupportedOperationException e)
        {
            log.warn("Could not create link " + link + " -> " + target + ": " + e.getMessage());
        }
    }
}
