/*
 * Provides interactive command-line tools, one public exec* method per command, which read
 * positional arguments with getArg(index, default) and report through IcliOutput. The commands zip
 * and unzip standard archives, wrap or unwrap single files in the data-pack stream format, create
 * and apply binary patches, download a URL, print or compare MD5 sums, and search resource files
 * with a regex. The zip commands share the private deflate and inflate helpers, and inflate checks
 * every entry name through entryTarget. Data-pack output streams come from
 * createDataPackStreamProvider, while data-pack input is read with DataPackInputStream directly.
 * No state is kept between commands; only the BUFFER size is shared.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.datapackformat.DataPackSettings;
import com.jalvelio.agentframework.datapackformat.DataPackSettingsImpl;
import com.jalvelio.agentframework.datapackformat.DataPackStreamProvider;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliHidden;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.patching.bin.BinaryPatchApplier;
import com.jalvelio.agentservice.backup.patching.bin.SequentialBinaryPatch;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.ProgressIndicatorI;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.stream.ProgressImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;


/**
 * allows some convenient methods to unzip files... Also it contains some things
 * which don't fit into categories
 */

@IcliDocBrief("Generic tools")
public class Util
{

    /* buffer for zip/unzip operations */
    static final int BUFFER = 2048;

    /**
     * A new provider is built from the backup core factory's user settings on every call rather
     * than cached, so each command that writes data-pack output configures it from those settings.
     */
    private DataPackStreamProvider createDataPackStreamProvider() {
        UserSettings userSettings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
        DataPackSettings dataPackSettings = new DataPackSettingsImpl(userSettings);
        return new DataPackStreamProvider(dataPackSettings);
    }

    /** recursively zip a file or directory */
    @IcliHidden
    private void deflate(ZipOutputStream zout, File fileSource) throws IOException {

        // Directories produce no zip entry of their own; only regular files are written, so an
        // empty directory leaves no trace in the archive.
        if (fileSource.isDirectory()) {
            // its a folder, crawl recursively

            File[] files = fileSource.listFiles();

            // listFiles returns null when the path cannot be listed, for example on an I/O error,
            // and such a directory is then skipped without any message.
            if (files != null) {
                for (File file : files) {
                    deflate(zout, file);
                }
            }

        }
        else {
            // single file, stream the data
            byte[] data = new byte[BUFFER];
            int count;

            FileInputStream is = new FileInputStream(fileSource);
            BufferedInputStream bis = new BufferedInputStream(is, BUFFER);

            // The entry name is the absolute source path, so /home/usr/a.txt is stored under that
            // full path; inflate later resolves such names below its destination folder through
            // entryTarget.
            ZipEntry entry = new ZipEntry(fileSource.getAbsolutePath());
            zout.putNextEntry(entry);

            while ((count = bis.read(data, 0, BUFFER)) != -1) {
                zout.write(data, 0, count);
            }

            // The entry must be closed before the next putNextEntry call, which the recursion in
            // the caller's loop relies on.
            zout.closeEntry();
            bis.close();
            is.close();
        }

    }

    /**
     * Extracts every entry of the zip file below destination, reusing one buffer for all entries.
     * Directory entries only create their folder. File entries first create their parent folders,
     * because a file entry may appear without a preceding directory entry. Existing files at a
     * target path are overwritten.
     */
    @IcliHidden
    private void inflate(File f, String destination) throws IOException {

        int count;
        byte[] data = new byte[BUFFER];

        try (ZipFile zipFile = new ZipFile(f)) {
            Enumeration<?> entries = zipFile.entries();

            while (entries.hasMoreElements()) {

                ZipEntry entry = (ZipEntry) entries.nextElement();

                // Each name is validated before anything is created, so a name such as "../x"
                // throws IOException and stops extraction; entries already extracted stay on disk.
                File target = entryTarget(destination, entry.getName());

                if (entry.isDirectory()) {
                    target.mkdir();
                    continue;
                }
                // The parent is never null here, because entryTarget always builds the path as
                // destination plus a separator plus the name.
                target.getParentFile().mkdirs();

                try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry))) {
                    try (BufferedOutputStream dest = new BufferedOutputStream(
                            new FileOutputStream(target), BUFFER)) {
                        while ((count = bis.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, count);
                        }

                        dest.flush();
                    }
                }
            }
        }
    }

    /** resolves a zip entry below the destination folder */
    @IcliHidden
    private static File entryTarget(String destination, String name) throws IOException {
        // Both paths are canonicalised, so ".." segments and symbolic links are resolved before
        // the prefix test. For example, destination /tmp/out with name "a/../../etc/x" resolves to
        // /tmp/etc/x, which does not start with "/tmp/out/", so the method throws.
        String basePath = new File(destination).getCanonicalPath();
        // The separator is appended so that a sibling such as /tmp/outside is not accepted for
        // base /tmp/out; a root base like "/" already ends with one.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File target = new File(destination + File.separatorChar + name);
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the destination folder: " + name);
        }
        // The returned File is the uncanonicalised path; the canonical form is only used for the
        // check.
        return target;
    }

    // unzip file
    @IcliDocBrief("Unzips a .zip file")
    @IcliUsage("Command is followed by zip file and then target destination")
    @IcliUsageExample("target.zip /home/user/temp")
    public void execUnzip(IcliInput i, IcliOutput o) throws IOException {
        String args = i.getArg(0, null);
        // Without a second argument, files are extracted into the install directory.
        String destination = i.getArg(1, Files.getInstallDir().getAbsolutePath());

        if (args != null) {
            File file = new File(args);
            File dest = new File(destination);

            // The destination is created before the zip file's existence is checked, so a missing
            // zip still leaves the new folder behind.
            if (!dest.exists()) {
                dest.mkdirs();
            }

            if (file.exists()) {

                // Any IOException from extraction, including a rejected entry name, is printed as
                // an error line instead of propagating.
                try {
                    inflate(file, destination);
                    o.writeLine("Files unzipped to: " + destination);
                }
                catch (IOException e) {
                    o.writeErrorLine(e.getMessage());
                }
            }
            else {
                o.writeErrorLine("File does not exist");
            }
        }
        else {
            o.writeErrorLine("Invalid arguments");
        }
    }

    @IcliDocBrief("Creates a .zip file from a set of specified files")
    @IcliUsage("Command is followed by target zip, followed by target files to be zipped")
    @IcliUsageExample("target.zip file1.txt /home/usr file3.dat")
    public void execZip(IcliInput i, IcliOutput o) throws IOException
    {
        String target = i.getArg(0, null);
        // Arguments from index 1 onward are the sources. The loop keeps reading indices until
        // getArg returns null, so for "t.zip a b" it reads a, then b, and stops at index 3.
        String fileName = i.getArg(1, null);

        if (target != null && fileName != null) {
            // The target file is created before any source is checked. The success line is printed
            // even when some sources were reported missing. Passing the same file twice makes
            // ZipOutputStream throw on the duplicate entry, and that exception leaves the method.
            try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
                int j = 2;
                while (fileName != null) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        deflate(out, file);
                    }
                    else {
                        o.writeErrorLine(fileName + " does not exist");
                    }

                    fileName = i.getArg(j++, null);
                }
            }
            o.writeLine("File/s zipped");
        }
        else {
            o.writeErrorLine("Invalid arguments");
        }

    }

    @IcliDocBrief("Unzips a singular jalvelio type zipped file")
    @IcliUsage("<Target.zip> <destination>")
    @IcliUsageExample("/home/usr/target.zip /home/usr/file1")
    public void execA5unzip(IcliInput i, IcliOutput o) throws IOException
    {
        // Decodes a data-pack file into a plain file at destination; both arguments are required.
        // Read or write failures propagate, and success prints only an empty line.
        String target = i.getArg(0, null);
        String destination = i.getArg(1, null);

        if (target != null && destination != null) {
            File zippedFile = new File(target);
            // isFile rejects directories as well as missing paths, and both cases are reported as
            // "File not found".
            if (zippedFile.exists() && zippedFile.isFile()) {

                try (InputStream inputStream = new DataPackInputStream(new FileInputStream(zippedFile))) {
                    try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destination), BUFFER)) {
                        int count;
                        byte data[] = new byte[BUFFER];
                        while ((count = inputStream.read(data, 0, BUFFER)) != -1) {
                            outputStream.write(data, 0, count);
                        }
                        outputStream.flush();
                    }
                }
                o.writeLine();
            }
            else {
                o.writeLine("File not found");
            }

        }
        else {
            o.writeLine("Invalid arguments, see usage");
        }

    }

    @IcliDocBrief("zips to a singular jalvelio type zip file")
    @IcliUsage("<Target> <destination.zip>")
    @IcliUsageExample("/home/usr/target /home/usr/file1.zip")
    public void execA5zip(IcliInput i, IcliOutput o) throws IOException
    {
        // The provider is built before the arguments are validated, so it is also created when the
        // command then reports invalid arguments.
        DataPackStreamProvider dataPackStreamProvider = createDataPackStreamProvider();
        String target = i.getArg(0, null);
        String destination = i.getArg(1, null);

        if (target != null && destination != null) {
            File unzippedFile = new File(target);
            if (unzippedFile.exists() && unzippedFile.isFile()) {

                try (InputStream inputStream = new BufferedInputStream(new FileInputStream(unzippedFile), BUFFER)) {
                    // The buffer wraps the data-pack stream, which wraps the file. Closing the
                    // outer stream closes the whole chain, and the flush first pushes any buffered
                    // bytes into the data-pack stream.
                    try (OutputStream outputStream = new BufferedOutputStream(dataPackStreamProvider.getStream(
                            new FileOutputStream(destination)), BUFFER)) {
                        int count;
                        byte data[] = new byte[BUFFER];
                        while ((count = inputStream.read(data, 0, BUFFER)) != -1) {
                            outputStream.write(data, 0, count);
                        }
                        outputStream.flush();
                    }
                }
                o.writeLine();
            }
            else {
                o.writeLine("File not found");
            }
        }
        else {
            o.writeLine("Invalid arguments, see usage");
        }

    }

    @IcliDocBrief("Creates a patch from an unzipped cache file and a modified file")
    @IcliUsage("<UnzippedCacheFile> <NewFile> <destination>")
    @IcliUsageExample("/home/usr/OldFile.txt /home/usr/NewFile.txt /home/usr/Patch")
    public void execCreatepatch(IcliInput i, IcliOutput o) throws IOException, InterruptedException
    {
        // The base and modified files are required. Without a third argument, the patch is written
        // to "patchFile" in the install directory.
        String base = i.getArg(0, null);
        String modded = i.getArg(1, null);
        String destination = i.getArg(2, null);

        if (base != null && modded != null) {

            File baseFile = new File(base);
            File newFile = new File(modded);
            File outputFile;
            if (destination != null) {
                outputFile = new File(destination);
            }
            else {
                outputFile = new File(Files.getInstallDir(), "patchFile");
            }

            // The input files are not checked beforehand, so a missing one throws
            // FileNotFoundException here and it propagates to the caller. The patch output is
            // encoded through the data-pack stream.
            try (FileInputStream fis = new FileInputStream(baseFile);
                    FileInputStream fis2 = new FileInputStream(newFile);
                    OutputStream fos = createDataPackStreamProvider().getStream(new BufferedOutputStream(new FileOutputStream(outputFile)))) {

                MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();
                // The thresholds come from the user settings reached through Manager's core
                // factory, a different route from the one createDataPackStreamProvider uses.
                UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();

                SequentialBinaryPatch patch = new SequentialBinaryPatch(messageBundle, new ProgressImpl());
                patch.setBadMatchThreshold(UserSetting.PATCH_BAD_MATCH_THRESHOLD.getInt(userSettings));
                patch.setBadBlockThreshold(UserSetting.PATCH_BAD_BLOCK_THRESHOLD.getInt(userSettings));
                patch.setAbortBadPatch(UserSetting.PATCH_ABORT_BAD.getBoolean(userSettings));

                // The modified file's stream is passed before the base stream, together with the
                // modified file's length.
                patch.extract(fis2, fis, fos, newFile.length());
            }

            // This is reached only when extract returns normally, because any exception leaves the
            // method before this line.
            o.writeLine("File patched successfully");

        }
        else {
            o.writeErrorLine("Invalid file arguments");
        }
    }

    @IcliDocBrief("Applies a patch to a file")
    @IcliUsage("<PatchFile> <CacheFile> <destination>")
    @IcliUsageExample("/home/usr/PatchFile /home/usr/CacheFile /home/usr/NewCacheFile")
    public void execApplypatch(IcliInput i, IcliOutput o) throws IOException
    {
        // All three arguments are required. Both the patch and the cache file are decoded as
        // data-pack streams, and the result is re-encoded through the provider.
        DataPackStreamProvider dataPackStreamProvider = createDataPackStreamProvider();
        String patch = i.getArg(0, null);
        String cache = i.getArg(1, null);
        String destination = i.getArg(2, null);
        if (patch != null && cache != null && destination != null) {
            File patchFile = new File(patch);
            File cacheFile = new File(cache);

            // A missing path or a directory for either input gives the single message "Files not
            // found".
            if (patchFile.isFile() && cacheFile.isFile()) {
                try (InputStream patchInputStream = new DataPackInputStream(new BufferedInputStream(new FileInputStream(patchFile)))) {
                    try (InputStream cacheInputStream = new DataPackInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
                        // The nested blocks close the output first, then the cache stream, then
                        // the patch stream.
                        try (OutputStream outputStream = dataPackStreamProvider.getStream(new BufferedOutputStream(new FileOutputStream(destination)))) {
                            BinaryPatchApplier patcher = new BinaryPatchApplier(new ProgressImpl());
                            patcher.applyPatch(patchInputStream, cacheInputStream, outputStream);
                        }
                    }
                }
                o.writeLine("File patched successfully");
            }
            else {
                o.writeErrorLine("Files not found");
            }
        }
        else {
            o.writeErrorLine("Invalid file arguments");
        }

    }

    @IcliDocBrief("Used to pull files from an url")
    @IcliUsage("<URL> [destination folder]")
    @IcliUsageExample("http://somedomain.com/files/someFile.jar /home/user/downloads")
    public void execWget(IcliInput i, IcliOutput o) throws IOException {
        String url = i.getArg(0, null);
        // Without a second argument, the download goes into the install directory, which is
        // created when it is not already a directory.
        String dest = i.getArg(1, Files.getInstallDir().getAbsolutePath());

        if (url != null) {

            try {
                URL u = new URL(url);
                File downloadDir = new File(dest);
                if (!downloadDir.isDirectory()) {
                    downloadDir.mkdirs();
                }
                File download = new File(downloadDir, url.substring(url.lastIndexOf('/') + 1));

                // Only the plain read method of the DataInputStream is used, so the bytes are
                // copied unchanged.
                try (DataInputStream dis = new DataInputStream(new BufferedInputStream(u.openStream()))) {
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(download), BUFFER)) {
                        byte data[] = new byte[BUFFER];
                        int count;
                        while ((count = dis.read(data, 0, BUFFER)) != -1) {
                            bos.write(data, 0, count);
                        }

                        bos.flush();
                    }
                }

                o.writeLine("Download complete");

            }
            catch (MalformedURLException e) {
                o.writeErrorLine("MalformedURLException: " + e.getMessage());
            }
            catch (IOException e) {
                o.writeErrorLine("IOException: " + e.getMessage());
            }

        }
        else {
            o.writeErrorLine("Invalid URL argument");
        }
    }

    /** hashing method */
    @IcliDocBrief("Returns the md5sum for a file argument")
    @IcliUsage("< file>")
    @IcliUsageExample("/home/user/randomFile")
    public void execGethash(IcliInput i, IcliOutput o) throws IOException {
        // Without an argument, nothing is printed. A missing file or any other exception is
        // printed as its message through writeLine, not as an error line.
        String fileName = i.getArg(0, null);

        if (fileName != null) {
            try {
                File file = new File(fileName);

                MessageDigest messageDigest = MessageDigest.getInstance("MD5");

                FileInputStream fis = new FileInputStream(file);

                // The whole stream is fed into the digest, and the 16-byte MD5 result is then
                // printed as hex.
                DigestUtils.updateDigest(messageDigest, fis);

                fis.close();

                byte[] digest = messageDigest.digest();

                String hash = HexConvert.binToHex(digest);

                o.writeLine("MD5: " + hash);
            }
            catch (Exception e) {
                o.writeLine(e.getMessage());
            }
        }
    }

    /** compare files via their md5 hash sums */
    @IcliDocBrief("Compares the MD5 sum for two files, return True if files match")
    @IcliUsage("<file1> <file2>")
    @IcliUsageExample("/home/user/randomFile1 /home/user/amIaClone")
    public void execCompare(IcliInput i, IcliOutput o) throws IOException {
        // Both arguments are required, otherwise nothing is printed. Both files are opened before
        // either is hashed, so a missing second file fails before any hashing.
        String fileName1 = i.getArg(0, null);
        String fileName2 = i.getArg(1, null);

        if (fileName1 != null && fileName2 != null) {

            try {

                File file1 = new File(fileName1);
                File file2 = new File(fileName2);

                MessageDigest messageDigest = MessageDigest.getInstance("MD5");

                FileInputStream fis1 = new FileInputStream(file1);
                FileInputStream fis2 = new FileInputStream(file2);

                DigestUtils.updateDigest(messageDigest, fis1);

                fis1.close();

                // digest() also resets the MessageDigest, which lets the same instance hash the
                // second file from a fresh state.
                byte[] digest = messageDigest.digest();

                String hash1 = HexConvert.binToHex(digest);

                DigestUtils.updateDigest(messageDigest, fis2);

                fis2.close();

                digest = messageDigest.digest();

                String hash2 = HexConvert.binToHex(digest);

                // The hex strings are compared ignoring case, so equal MD5 sums print "True".
                if (hash1.equalsIgnoreCase(hash2)) {
                    o.writeLine("True");
                }
                else {
                    o.writeLine("False");
                }
            }
            catch (Exception e) {
                o.writeLine(e.getMessage());
            }
        }
    }

    /** used to find out strings in rez files */
    @IcliDocBrief("Used to locate the values and locations of resource strings")
    @IcliUsage("<regex>")
    @IcliUsageExample("\\.backup\\.")
    public void execFindstring(IcliInput i, IcliOutput o) throws IOException {

        try {

            String regex = i.getArg(0, null);
            // A missing argument leads to the "Invalid argument" exception. An invalid regex makes
            // Pattern.compile throw PatternSyntaxException. Both end in the catch below as "See
            // usage: " plus the message.
            Pattern filter = regex != null ? Pattern.compile(regex) : null;

            if (filter == null) {
                throw new Exception("Invalid argument");
            }

            // These files are searched in this order, each resolved against the install directory.
            final String[] fileNames = new String[] {
                    "a5backup.properties",
                    "backupgui.properties",
                    "connection.properties",
                    "defaults.properties",
                    "filters.properties",
                    "log.properties",
                    "logmessages.properties",
                    "system2.properties",
                    "p_system2.properties",
                    "reportmessages.properties",
                    "resource.properties",
                    "sp.properties", "exclusions.xml"
            };

            for (String fileName : fileNames) {
                File file = new File(Files.getInstallDir(), fileName);

                String line;

                if (file.exists()) {
                    BufferedReader in = new BufferedReader(new FileReader(file));

                    // The header is printed just before the first matching line, so files with no
                    // match produce no output at all.
                    Boolean any = false;

                    while ((line = in.readLine()) != null) {
                        // find() accepts a match anywhere in the line, not only a match of the
                        // whole line.
                        if (filter.matcher(line).find()) {
                            if (!any) {
                                any = true;
                                o.writeLine("\n\nStrings found in: " + fileName + "\n");
                            }

                            o.writeLine("\t" + line);
                        }
                    }

                    if (any) {
                        o.writeLine();
                    }

                    in.close();
                }
                else {
                    // A missing file is reported and the search continues with the next name.
                    o.writeLine("\n" + fileName + " does not exist, skipping...");
                }
            }

        }
        catch (Exception e) {
            o.writeLine("See usage: " + e.getMessage());
        }
    }

    /**
     * Implements ProgressIndicatorI with empty methods, so every value, range and label passed to
     * it is discarded.
     */
    @IcliHidden
    private final class FakeProgress implements ProgressIndicatorI {

        public void setValue( int val )
        {}


        public void setMaximum( int val )
        {}


        public void setMinimum( int val )
        {}


        public void setString( String str )
        {}
    }

}
