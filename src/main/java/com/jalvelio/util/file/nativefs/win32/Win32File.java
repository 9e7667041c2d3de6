package com.jalvelio.util.file.nativefs.win32;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/** A file on Windows, read through the backup API. */
public class Win32File extends File
{
    private static final long serialVersionUID = 1L;
    private static final int FILE_ATTRIBUTE_ENCRYPTED = 0x4000;

    public Win32File(String path)
    {
        super(path);
    }

    /** @return whether the file is encrypted with EFS */
    public boolean isEncrypted()
    {
        try
        {
            Object attrs = Files.getAttribute(toPath(), "dos:attributes", LinkOption.NOFOLLOW_LINKS);
            return ((Integer) attrs & FILE_ATTRIBUTE_ENCRYPTED) != 0;
        }
        catch (IOException | UnsupportedOperationException | IllegalArgumentException e)
        {
            return false;
        }
    }
}
