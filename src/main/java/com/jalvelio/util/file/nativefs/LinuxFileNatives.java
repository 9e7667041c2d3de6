package com.jalvelio.util.file.nativefs;

import com.jalvelio.util.exceptions.ErrorCodeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * File attributes on Unix-like systems, through java.nio. The metadata of a file is its mode, owner uid and group
 * gid as three big endian ints.
 */
public final class LinuxFileNatives
{
    /** Size of the metadata written by {@link #readMetadata}. */
    public static final int METADATA_SIZE = 12;
    /** The error code of a buffer too small for the metadata. */
    public static final int ERROR_BUFFER_TOO_SMALL = 122;

    private LinuxFileNatives()
    {
    }

    /** @return whether these attribute calls work on this system */
    public static boolean isAvailable()
    {
        return FileSystems.getDefault().supportedFileAttributeViews().contains("unix");
    }

    public static StatFsStruct statfs(String path) throws IOException
    {
        FileStore store = Files.getFileStore(Paths.get(path));
        return new StatFsStruct(store.getTotalSpace(), store.getUsableSpace());
    }

    /**
     * Writes the metadata of the file into the buffer.
     * @return the number of bytes written
     */
    public static int readMetadata(String path, byte[] buffer, int length) throws ErrorCodeException, IOException
    {
        if (length < METADATA_SIZE)
            throw new ErrorCodeException("Buffer too small for the metadata of " + path, ERROR_BUFFER_TOO_SMALL);
        Map<String, Object> attrs = Files.readAttributes(Paths.get(path), "unix:mode,uid,gid", LinkOption.NOFOLLOW_LINKS);
        ByteBuffer.wrap(buffer).putInt((Integer) attrs.get("mode")).putInt((Integer) attrs.get("uid")).putInt((Integer) attrs.get("gid"));
        return METADATA_SIZE;
    }

    /**
     * Applies metadata read by {@link #readMetadata} to a file. The owner is set only where the process may.
     */
    public static void writeMetadata(String path, byte[] data, int offset, int length) throws IOException
    {
        if (length < METADATA_SIZE)
            throw new IOException("Metadata of " + path + " too short: " + length + " bytes");
        ByteBuffer buf = ByteBuffer.wrap(data, offset, length);
        int mode = buf.getInt();
        int uid = buf.getInt();
        int gid = buf.getInt();
        Path p = Paths.get(path);
        try
        {
            Files.setAttribute(p, "unix:uid", uid, LinkOption.NOFOLLOW_LINKS);
            Files.setAttribute(p, "unix:gid", gid, LinkOption.NOFOLLOW_LINKS);
        }
        catch (FileSystemException e)
        {
            // only a privileged process may give files away
        }
        Files.setAttribute(p, "unix:mode", mode & 07777);
    }
}
