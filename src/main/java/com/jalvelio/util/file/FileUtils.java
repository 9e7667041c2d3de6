package com.jalvelio.util.file;

import com.jalvelio.util.os.OperatingSystem;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File helpers. Volumes are drive roots ("C:\") and network shares ("\\server\share") on Windows, "/" elsewhere.
 */
public final class FileUtils
{
    private static final Logger log = Logger.getLogger(FileUtils.class);
    private static final Pattern DRIVE = Pattern.compile("^([a-zA-Z]):([\\\\/].*)?$");
    private static final Pattern SHARE = Pattern.compile("^([\\\\/]{2}[^\\\\/]+[\\\\/][^\\\\/]+)([\\\\/].*)?$");

    private FileUtils()
    {
    }

    /** @return the volume of the path ("C:\", "\\server\share" or "/"), or null if it has none */
    public static String getVolume(String path)
    {
        if (path == null)
            return null;
        Matcher m = SHARE.matcher(path);
        if (m.matches())
            return m.group(1).replace('/', '\\');
        m = DRIVE.matcher(path);
        if (m.matches())
            return m.group(1).toUpperCase(Locale.ROOT) + ":\\";
        return path.startsWith("/") ? "/" : null;
    }

    /** @return whether the path is a share root "\\server\share" */
    public static boolean isNetworkShare(String path)
    {
        if (path == null)
            return false;
        Matcher m = SHARE.matcher(path);
        return m.matches() && (m.group(2) == null || m.group(2).length() <= 1);
    }

    /** @return whether the path is the root of its volume */
    public static boolean isVolume(String path)
    {
        String volume = getVolume(path);
        return volume != null && normalizeVolumeName(path).equalsIgnoreCase(volume);
    }

    /** @return the volume name in its usual form: "C:\" for "c:" or "c:/", a share without trailing separator */
    public static String normalizeVolumeName(String name)
    {
        if (name == null)
            return null;
        if (DRIVE.matcher(name).matches() && name.length() <= 3)
            return getVolume(name);
        if (isNetworkShare(name))
            return getVolume(name);
        return name;
    }

    /** @return the name a volume is shown with */
    public static String resolveVolumeName(String name)
    {
        String volume = normalizeVolumeName(name);
        if (volume != null && volume.length() == 3 && volume.endsWith(":\\"))
            return volume.substring(0, 2);
        return volume;
    }

    /** @return whether the volume of the path is there to be shown in the selection tree */
    public static boolean isDisplayableDrive(String path)
    {
        String volume = getVolume(path);
        return volume != null && new File(volume).exists();
    }

    /** @return whether the two paths lie on different volumes */
    public static boolean onDifferentDrives(String path1, String path2)
    {
        try
        {
            File f1 = new File(path1);
            File f2 = new File(path2);
            if (f1.exists() && f2.exists())
                return !Files.getFileStore(f1.toPath()).equals(Files.getFileStore(f2.toPath()));
        }
        catch (IOException e)
        {
            log.debug("Cannot compare file stores: " + e.getMessage());
        }
        String v1 = getVolume(path1);
        return v1 == null || !v1.equalsIgnoreCase(getVolume(path2));
    }

    /** @return the volume and then the names of the path's parts, or null for an empty path */
    public static String[] toTreePath(String path)
    {
        if (path == null || path.isEmpty())
            return null;
        List<String> parts = new ArrayList<>();
        String volume = getVolume(path);
        String rest = path;
        if (volume != null)
        {
            parts.add(volume);
            rest = path.substring(Math.min(path.length(), volume.length()));
        }
        for (String part : rest.split("[\\\\/]"))
        {
            if (!part.isEmpty())
                parts.add(part);
        }
        return parts.toArray(new String[0]);
    }

    /** @return the path in the form the file system keeps it (e.g. the case of its names), or as given if it does not exist */
    public static String getMouldedPath(String path)
    {
        try
        {
            return Paths.get(path).toRealPath(LinkOption.NOFOLLOW_LINKS).toString();
        }
        catch (IOException | InvalidPathException e)
        {
            return path;
        }
    }

    /** @return the name as it is to be compared on this system (lower case where names ignore case) */
    public static String fixNameSearchCase(String name)
    {
        return OperatingSystem.isCaseSensitive() ? name : name.toLowerCase(Locale.ROOT);
    }

    public static Set<String> fixNameSearchCase(Set<String> names)
    {
        Set<String> result = new LinkedHashSet<>();
        for (String name : names)
            result.add(fixNameSearchCase(name));
        return result;
    }

    /** @return the file name with a version mark before the extension: "set.xml", 6 gives "set.v6.xml" */
    public static File getVersionedFile(File file, int version)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String versioned = dot < 0 ? name + ".v" + version : name.substring(0, dot) + ".v" + version + name.substring(dot);
        return new File(file.getParentFile(), versioned);
    }

    /** @return the file that keeps the backup copy of a file (name + ".bak") */
    public static File getBackupFile(File file)
    {
        return new File(file.getPath() + ".bak");
    }

    /** Copies the file to its backup file; a failure is logged. */
    public static void backupFile(File file)
    {
        try
        {
            copyFile(file, getBackupFile(file));
        }
        catch (IOException e)
        {
            log.warn("Could not back up " + file + ": " + e.getMessage());
        }
    }

    public static void copyFile(File source, File target) throws IOException
    {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException
    {
        int n;
        while ((n = in.read(buffer)) >= 0)
            out.write(buffer, 0, n);
    }

    /** Deletes the directory with all it holds. */
    public static void forceDirectoryDelete(File dir) throws IOException
    {
        org.apache.commons.io.FileUtils.deleteDirectory(dir);
    }

    /** @return whether a file can be created in the directory */
    public static boolean checkWriteAccessForDir(File dir)
    {
        try
        {
            File probe = File.createTempFile("access", ".tmp", dir);
            return probe.delete();
        }
        catch (IOException | SecurityException e)
        {
            return false;
        }
    }

    /** @return the user's documents folder, or the home folder if there is none */
    public static File getUserDocumentsFolder()
    {
        File home = new File(System.getProperty("user.home"));
        File documents = new File(home, "Documents");
        return documents.isDirectory() ? documents : home;
    }

    /** @return the text of the file (UTF-8), empty if it cannot be read */
    public static String readTextFile(File file)
    {
        try
        {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            log.warn("Could not read " + file + ": " + e.getMessage());
            return "";
        }
    }

    /** Writes the text (UTF-8) to the file; a failure is logged. @return whether it was written */
    public static boolean writeTextFile(File file, String text)
    {
        try
        {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        catch (IOException e)
        {
            log.error("Could not write " + file + ": " + e.getMessage(), e);
            return false;
        }
    }

    /** Visits all files and directories under dir, each directory after its content. */
    public static void eachFile(File dir, FileIterationCallback callback)
    {
        eachFile(dir, callback, true, null);
    }

    /**
     * Visits the entries under dir (with the subdirectories' content if recurse), each directory after its content.
     * @param filter the entries to visit, null for all; directories are entered anyway
     * @return false if the callback stopped the iteration
     */
    public static boolean eachFile(File dir, FileIterationCallback callback, boolean recurse, FileFilter filter)
    {
        File[] entries = dir.listFiles();
        if (entries == null)
            return true;
        for (File entry : entries)
        {
            if (recurse && entry.isDirectory() && !Files.isSymbolicLink(entry.toPath())
                    && !eachFile(entry, callback, true, filter))
                return false;
            if ((filter == null || filter.accept(entry)) && !callback.handleFile(entry))
                return false;
        }
        return true;
    }
}
