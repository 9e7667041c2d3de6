/*
 * Implements the interactive commands for the backup client cache, each as an exec-prefixed method
 * that takes the command input and writes its report to an IcliOutput. Clear empties both the
 * index model's cache and the file cache. Stats, ls and contains walk the cache directory and
 * report on its files. Verify reads the old index database, picks the rows that the cache rule
 * says must have a cached copy, unpacks each such file to a temporary file and compares it with
 * the stored hash, CRC or size. The methods share no state: each opens and closes its own
 * iterator, model or database, and most failures are written as error lines rather than thrown.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.PathHashDirForEach;
import com.jalvelio.agentframework.mandatoryfiles.IsMandatoryCheck;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.cache.FileCacheImpl;
import com.jalvelio.agentservice.cache.InCacheRule;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.icli.helpers.IcliFormats;
import com.jalvelio.agentservice.security.Ciphers;
import com.jalvelio.agentservice.settings.MandatoryFilesPersist;
import com.jalvelio.sqlite.Database;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.constructs.IoOperation;
import com.jalvelio.util.invoke.itql.CloseIterator;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.text.FormatUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * Holds no fields, so each command works only from its arguments and the factories and settings it
 * calls.
 */
@IcliDocBrief("Operations pertaining to the backup client cache")
public class Cache
{

    /**
     * Deletes the index model's cache, then clears the file cache. A failure in the first step is
     * written as an error line but does not stop the second, so "Cache cleared" is printed even
     * then.
     */
    @IcliDocBrief("Clears the cache")
    public void execClear(IcliInput input, final IcliOutput output) throws IOException 
    {
        // Declared outside the try so the finally block can close it; it stays null if the model
        // was never obtained, which is why the close is guarded.
        IndexModel model=null;
        try
        {
            model = BackupCoreFactory.getIndexModel();
            model.deleteCache();
        }
        catch (IndexException e1)
        {
            output.writeErrorLine(e1.getMessage());
        }
        finally
        {
            if (model!=null)
                model.close();
        }
        
        // Runs after the finally block, whether or not deleteCache succeeded.
        FileCacheImpl.getInstance().clearCache();
        output.writeLine("Cache cleared");
    }
    
    /**
     * Makes one pass over the cache directory, keeping running totals and the extremes of size and
     * modification time, then prints them as name/value lines.
     */
    @IcliDocBrief("Some info on the state of the cache")
    public void execStats(IcliInput input, final IcliOutput output)
            throws IOException
    {
        CloseIterator<FileInfo> ci=null;
       
        
        long totalSize = 0;
        // Starts at sentinel values so the first file replaces them; with an empty directory they
        // survive the loop and are shown as N/A below.
        long minFile = Long.MAX_VALUE;
        long maxFile = 0;
        int fileCount = 0;
        int fpfCount = 0;
        
        long oldest=Long.MAX_VALUE;
        long newest=0;
        try
        {
            ci = DirIteratorFactory.create(Files.getFile(AppFile.CACHE_DIR).getAbsolutePath());
            for (FileInfo fi : Itq.from(ci))
            {
                long s = fi.getFileSize();
                totalSize += s;
                
                if (s > maxFile)
                    maxFile = s;
                
                if (s < minFile)
                    minFile = s;
                
                long d = fi.getFile().lastModified();
                if (d>newest)
                    newest=d;
                
                if (d<oldest)
                    oldest=d;
                
                fileCount++;
                
                // Footprint files are recognised by the .fpf suffix alone and are also counted in
                // fileCount.
                if (fi.getFileName().endsWith(".fpf"))
                    fpfCount++;
            }       
            
            // Sentinels map to N/A. Because the largest-size sentinel is zero, a cache holding
            // only empty files leaves maxFile at 0 and minFile at 0, so the largest size shows N/A
            // while the smallest shows zero bytes.
            String sMin = (minFile == Long.MAX_VALUE) ? "N/A" : FormatUtils.formatDiskSize(minFile);
            String sMax = (maxFile == 0) ? "N/A" : FormatUtils.formatDiskSize(maxFile);
            String sOldest = (oldest == Long.MAX_VALUE) ? "N/A" : (new Date(oldest)).toString();
            String sNewest = (newest == 0) ? "N/A" : (new Date(newest)).toString();
            
            output.writeNvpLine(                           "Smallest File", sMin);
            output.writeNvpLine(                           "Largest File", sMax);
            output.writeNvpLine(                           "Oldest File", sOldest);
            output.writeNvpLine(                           "Latest File", sNewest);
            output.writeNvpLine(                           "Footprint File Count", fpfCount);
            output.writeNvpLine(                           "File Count", fileCount);
            output.writeNvpLine(                           "Total Size", FormatUtils.formatDiskSize(totalSize));
                   
                            
        }
        catch (Exception e)
        {
            // Any failure, including one while walking the directory, ends the report at that
            // point; lines already written stay.
            output.writeErrorLine(e.getMessage());
        }
        finally
        {
            // Closes the directory iterator even after a failure.
            if (ci != null)
                ci.close();
        }
    }   
    
    /**
     * Lists cache entries through PathHashDirForEach, which passes each matching file with its
     * index path to the callback; each entry is a block of name/value lines.
     */
    @IcliDocBrief("Lists all files currently residing in the cache")
    public void execLs(IcliInput input, final IcliOutput output)
            throws IOException
    {
        final DateFormat df = IcliFormats.DATETIME_FORMAT;
        
        // Splits on single spaces and takes the third token as the pattern, defaulting to "*". Two
        // adjacent spaces give an empty token: "a b  c" yields a, b, "", c, and the pattern
        // becomes the empty string.
        String[] tokens = input.getLine().split(" ");
        
        try
        {
            PathHashDirForEach phd = new PathHashDirForEach();
            phd.foreach(Files.getFile(AppFile.CACHE_DIR), tokens.length>2? tokens[2] : "*", new IoOperation<PathHashDirForEach.Data>() {

                // Lets the callback print "::" before every entry but the first, so three entries
                // yield two separators; the anonymous object keeps this flag across calls.
                boolean start=true;
                
                @Override
                public void perform(PathHashDirForEach.Data data) throws IOException
                {
                    if (start)
                    {
                        start=false;
                    }
                    else
                    {
                        output.writeLine("::");
                    }
                    
                    FileInfo fi=data.getFile();
                    
                    
                    output.writeNvpLine("Path Hash", fi.getFileName());
                    output.writeNvpLine("Index Path", data.getIndexPath());
                    output.writeNvpLine("File Size", FormatUtils.formatDiskSize(fi.getFileSize()));
                    output.writeNvpLine("Modified Date", df.format(new Date(fi.getFile().lastModified())));
                    
                }
            });
        }
        catch (Exception e)
        {
            // An exception from the walk or a callback ends the listing with an error line after
            // any entries already printed.
            output.writeErrorLine(e.getMessage());
        }

    }

    /**
     * Walks the cache directory and prints each file name in which the regex matches anywhere,
     * since find() is used rather than matches().
     */
    @IcliDocBrief("Returns files matching")
    @IcliUsage("[regex filter]")
    @IcliUsageExample("(E|e)rror")
    public void execContains(IcliInput input, final IcliOutput output)
            throws IOException
    {
        String[] tokens = input.getSplittedLine();
        // The default ".cache" is a regex, so its dot matches any character, and a name containing
        // "xcache" matches too. An invalid regex in the third token throws here, before the try,
        // so it leaves the method uncaught.
        Pattern filter=tokens.length>2? Pattern.compile(tokens[2]) : Pattern.compile(".cache");
        CloseIterator<FileInfo> it = null;
        try
        {
            File cacheDir = Files.getFile(AppFile.CACHE_DIR);                  
            it = DirIteratorFactory.create(cacheDir.getAbsolutePath(), "*", true);
            while (it.hasNext())
            {
                FileInfo f = it.next();
                if (filter.matcher(f.getFileName()).find())
                    output.writeLine(f.getFileName());
                
            }
        }
        catch (FileNotFoundException e)
        {
            // directory not found - not worrying about it
        }
        catch (IOException e)
        {
            // Other IO failures go only to the log, not to the command output, so the user sees
            // just the names printed so far.
            Logger.getLogger(Cache.class).warn("IOException",e);
        }
        finally
        {
            if (it != null)
                it.close();
        }
        
        // Written after every scan that got past compiling the pattern, including one cut short by
        // an IO failure.
        output.writeLine(" ");
    }


    /**
     * Checks every cached copy that the cache rule requires against the old index database. Prints
     * a block per file ending in Verified or Error, then the totals.
     */
    @IcliDocBrief("Verifies the cache against a set of rules")
    public void execVerify(IcliInput input, final IcliOutput output)
            throws IOException
    {
        Database db = null;
        try
        {
            final File cache = Files.getFile(AppFile.CACHE_DIR);
            // Joins each file row to its directory row. uncsize > 0 leaves out empty files, and
            // dirname||name builds the full path used for the mandatory-file check.
            final String query = "SELECT name, type, namehash, hashtype, hash, crc, uncsize, dirname||name, date " +
                                 "FROM backuplistdirs, backuplist " +
                                 "WHERE backuplistdirs.OID = dir_id AND uncsize > 0;";            
            db = new Database();
            db.open(Files.getFile(AppFile.OLD_INDEX_DATABASE).getAbsolutePath());
            IndexIterator<String[]> it = db.execStep(query);
            // Copy buffer size used when unpacking into the temp file.
            final int BUFFER = 2048;
            int filesChecked = 0;
            int errors = 0;
            
            final String ext;
            // Cache files are named by their name hash plus .enc or .cache, depending on whether
            // the cache is encrypted.
            if (FileCacheImpl.isEncrypted())
                ext = ".enc";
            else
                ext = ".cache";
            
            final UserSettings userSettings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
            // Built once and reused for each row: the cache time and the patch minimum file size
            // feed the rule, and the sorted mandatory list feeds the mandatory check.
            final InCacheRule inCacheRule = new InCacheRule(
                    UserSetting.BACKUP_CACHE_TIME.getInt(userSettings),
                    UserSetting.BACKUP_PATCH_MINFILESIZE.getLong(userSettings));
            final List<String> mandatoryFiles = MandatoryFilesPersist.loadAndSortMandatoryFileList(userSettings);
            final IsMandatoryCheck mandatoryCheck = IsMandatoryCheck.create(mandatoryFiles);            
            
            while (it.hasNext())
            {
                // Per-row try: any exception for one row is printed and counted as an error, and
                // the loop moves on to the next row.
                try 
                {
                    String[] row = it.next();
                    String name = row[0];
                    int type = Integer.parseInt(row[1]);
                    String nameHash = row[2];
                    int hashType = Integer.parseInt(row[3]);
                    String hash = row[4];
                    // The CRC column is read as a signed int, and crc2 holds the same 32 bits as
                    // an unsigned value. Either stored form can then match the unsigned CRC32
                    // result; a stored -1 gives crc2 4294967295.
                    long crc = Integer.parseInt(row[5]);
                    long crc2=crc&0xffffffffL;
                    long size = Long.parseLong(row[6]);
                    String fullPath = row[7];
                    // The date column holds seconds and becomes milliseconds, so 1000 turns into
                    // 1000000. It must fit an int, or parseInt throws and the row counts as an
                    // error.
                    long date = Integer.parseInt(row[8]) * 1000L;
                    boolean error = false;
                    // Rows whose file the rule does not require in cache are skipped and count
                    // toward neither filesChecked nor errors.
                    boolean needsCopy = inCacheRule.mustHaveCopyInCache(date, size, mandatoryCheck.isMandatory(fullPath));
                    
                    if (!needsCopy) continue;                        
                    
                    filesChecked++;
                    File child = new File(cache.getAbsolutePath() +
                                          File.separatorChar + nameHash + ext);
                    output.writeLine("Cache file: " + nameHash + ext + " - " + name);
                    
                    // file was found
                    if (child.exists())
                    {   
                        InputStream inputStream = null;
                        CheckedInputStream cis;
                        // One temp file in the cache directory is reused for every row and deleted
                        // after its comparison.
                        File temp = new File(cache.getAbsolutePath() +
                                File.separatorChar + "temp");
                        
                        // do decompression process
                        try
                        {
                            if (FileCacheImpl.isEncrypted())
                                inputStream = Ciphers.getCipherInputStream(child);
                            else
                                inputStream = new FileInputStream(child);
                            
                            // The CRC32 sits below DataPackInputStream, so it covers the stored
                            // bytes after decryption but before unpacking, while the temp file
                            // receives the unpacked data.
                            inputStream = (cis = new CheckedInputStream (inputStream, new CRC32()));
                            inputStream = new java.io.BufferedInputStream(inputStream);
                            inputStream = new DataPackInputStream(inputStream);
                            try (OutputStream outputStream = new BufferedOutputStream(
                                            new FileOutputStream(temp), BUFFER))

                            {
                                byte[] data = new byte[BUFFER];
                                int count;
                                while ((count = inputStream.read(data, 0, BUFFER)) != -1)
                                    outputStream.write(data, 0, count);

                                outputStream.flush();
                            }
                        }
                        finally
                        {
                            if (inputStream != null)
                            {
                                // Closes the stream chain built above, whether or not the copy
                                // finished.
                                inputStream.close();
                            }
                        }
                        
                        // Size and hash come from the unpacked temp file, while the CRC comes from
                        // the stored stream.
                        long tempSize = temp.length();
                        long tempCRC = cis.getChecksum().getValue();
                        String method = null;
                        
                        // hashType 1 selects MD5 and 2 selects SHA-256. Any other value leaves
                        // method null and falls through to the CRC check, as do rows with type 1.
                        if (hashType == 1)
                            method = "MD5";
                        else if (hashType == 2)
                            method = "SHA-256";
                        
                        // compare the hash if available, otherwise the crc and then the size
                        if (method != null && type != 1)
                        {
                            MessageDigest messageDigest = MessageDigest.getInstance(method);
                    	    FileInputStream fis = new FileInputStream(temp);
                    	    DigestUtils.updateDigest(messageDigest, fis);
                    	    fis.close();
                            byte[] digest = messageDigest.digest();
                            // The hex string is compared case-insensitively with the indexed hash.
                            String tempHash = HexConvert.binToHex(digest);
                            
                            if (tempHash.equalsIgnoreCase(hash) == false)
                            {
                                output.writeLine("Index hash: " + hash);
                                output.writeLine("file hash: " + tempHash);
                                errors++;
                                error = true;
                            }
                        }
                        else if (tempCRC != crc && tempCRC != crc2)
                        {
                            output.writeLine("Index crc: " + crc + " ~ " + crc2);
                            output.writeLine("file crc: " + tempCRC);
                            errors++;
                            error = true;
                        }
                        else if (tempSize != size)
                        {
                            // Reached only when no hash was compared and the CRC matched one of
                            // its two forms.
                            output.writeLine("Index size: " + size);
                            output.writeLine("file size: " + tempSize);
                            errors++;
                            error = true;
                        }
                            
                        temp.delete();                          
                    }
                    else 
                    {
                        // A required copy with no file under the expected name counts as an error.
                        output.writeLine("Missing from cache");
                        errors++;
                        error = true;
                    }
                    
                    if (error)
                    {
                        output.writeLine("Error" + "\n");
                        continue;
                    }
                    
                    output.writeLine("Verified" + "\n");
                }
                catch (Exception e)
                {
                    output.writeLine(e.getMessage());
                    output.writeLine("Error" + "\n");
                    errors++;
                }
            }
            
            // filesChecked counts only rows that needed a cached copy, but errors also counts rows
            // that failed before that check, such as a parse failure. errors can therefore exceed
            // filesChecked.
            output.writeLine("Total files checked: " + filesChecked);
            output.writeLine("Errors encountered: " + errors);
        }
        catch (Exception e)
        {
            // Reached for failures outside the per-row try, such as opening the database, running
            // the query or loading settings.
            output.writeErrorLine("Fatal error, verfication failure: " + e.getMessage());
        }
        finally
        {
            // Closes the database whenever it was created, including after a fatal error.
            if (db != null)
                db.close();
        }
    }
    
}
