package com.jalvelio.util.file.nativefs.mac;

import java.io.File;

/** A file on macOS, which may have a resource fork beside its data. */
public class MacFile extends File
{
    private static final long serialVersionUID = 1L;

    public MacFile(String path)
    {
        super(path);
    }

    /** @return the file holding the resource fork */
    public File getResourceFork()
    {
        return getResourceFork(this);
    }

    static File getResourceFork(File file)
    {
        return new File(file, "..namedfork/rsrc");
    }
}
