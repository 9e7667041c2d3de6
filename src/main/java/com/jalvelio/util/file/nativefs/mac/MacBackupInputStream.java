package com.jalvelio.util.file.nativefs.mac;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads a macOS file with its resource fork: the data fork length (big endian long), the data fork, then the
 * resource fork (see {@link MacBackupOutputStream}).
 */
public class MacBackupInputStream extends SequenceInputStream
{
    public MacBackupInputStream(File file) throws IOException
    {
        super(Collections.enumeration(streams(file)));
    }

    private static List<InputStream> streams(File file) throws IOException
    {
        File rsrc = MacFile.getResourceFork(file);
        InputStream header = new ByteArrayInputStream(ByteBuffer.allocate(8).putLong(file.length()).array());
        if (!rsrc.isFile() || rsrc.length() == 0)
            return Arrays.asList(header, new FileInputStream(file));
        return Arrays.asList(header, new FileInputStream(file), new FileInputStream(rsrc));
    }
}
