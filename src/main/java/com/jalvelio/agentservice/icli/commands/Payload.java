/*
 * Inspects the backup temp storage under BACKUP_DIR from the shell. ls walks each payload folder
 * through its path-hash index, while stats and contains scan every file recursively. verify checks
 * stored payloads against the backuplist table of the new index database. Most failures are
 * written as error lines rather than thrown. stats, contains and verify close their iterator or
 * database in a finally block.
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
import com.jalvelio.agentframework.index.PathHashDirForEach;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentservice.backup.tobackup.ToBackupPayloadForEach;
import com.jalvelio.sqlite.Database;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.constructs.IoOperation;
import com.jalvelio.util.invoke.constructs.OutParam;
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
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.codec.digest.DigestUtils;


@IcliDocBrief("Operations pertaining to the backup temp storage")
public class Payload
{		
	@IcliDocBrief("Lists the files in the temp storage")
	public void execLs(final IcliInput i, final IcliOutput o) throws IOException
	{
		final String[] tokens = i.getSplittedLine();
		final DateFormat df = DateFormat.getDateTimeInstance();
		
		// An OutParam holds the flag because the anonymous callbacks can only reach final locals.
		// It records whether any entry was printed.
		final OutParam<Boolean> any = new OutParam<Boolean>();
		any.set(false);
		
		try
		{
			new ToBackupPayloadForEach().foreach(Files.getFile(AppFile.BACKUP_DIR), true, new IoOperation<File>()
			{
				public void perform(File input) throws IOException
				{
					try
					{
						// The third token, or "*" when it is absent, is passed as the pattern for
						// the path-hash walk of this payload folder.
						new PathHashDirForEach().foreach(input, 
														 tokens.length > 2 ? tokens[2] : "*",
														 new IoOperation<PathHashDirForEach.Data>()
						{
							// The flag is kept per inner callback instance, so a "::" separator
							// goes between the entries of one payload folder but never before the
							// first entry of each folder.
							boolean start = true;
							
							public void perform(PathHashDirForEach.Data input)
							throws IOException
							{
								if (start)
									start = false;
								else
									o.writeLine("::");
								
								FileInfo fi = input.getFile();
								o.writeNvpLine("Path Hash", fi.getFileName());
								o.writeNvpLine("Index Path", input.getIndexPath());
								o.writeNvpLine("File Size", 
											   FormatUtils.formatDiskSize(fi.getFileSize()));
	
								o.writeNvpLine("Date", df.format(new Date(fi.getFile().lastModified())));
								
								any.set(true);
							}
						});
					}
					catch (IndexException e)
					{
						// An index failure in one payload folder is reported, and the outer walk
						// moves on to the next folder.
						o.writeErrorLine(e.getMessage());
					}
				}
			});
			// A lone blank line marks an empty listing.
			if (!any.get())
				o.writeLine();
		}
		catch (Exception e)
		{
			o.writeErrorLine(e.getMessage());
		}
	}

	public void execStats(IcliInput i, IcliOutput o) throws IOException 
	{
		CloseIterator<FileInfo> ci = null;
		long totalSize = 0;
		// These sentinels are chosen so that the first file replaces them. If a sentinel survives
		// the loop, its field prints N/A.
		long minFile = Long.MAX_VALUE;
		long maxFile = 0;
		long oldest = Long.MAX_VALUE;
		long newest = 0;
		int fileCount = 0, fpfCount = 0;

		try 
		{
			ci = DirIteratorFactory.create(Files.getFile(AppFile.BACKUP_DIR)
					.getAbsolutePath(), "*", true);
			for (FileInfo fi : Itq.from(ci)) 
			{
				long s = fi.getFileSize();
				totalSize += s;
				if (s > maxFile) 
				{
					maxFile = s;
				}
				if (s < minFile) 
				{
					minFile = s;
				}
				long d = fi.getFile().lastModified();
				if (d > newest) {
					newest = d;
				}
				if (d < oldest) {
					oldest = d;
				}
				fileCount++;
				// Files ending in .fpf are counted separately as footprint files and are also
				// included in the overall count.
				if (fi.getFileName().endsWith(".fpf"))
					fpfCount++;
			}
			String sMin = minFile == Long.MAX_VALUE ? "N/A" : FormatUtils
					.formatDiskSize(minFile);
			String sMax = maxFile == 0 ? "N/A" : FormatUtils
					.formatDiskSize(maxFile);
			String sOldest = oldest == Long.MAX_VALUE ? "N/A"
					: new Date(oldest).toString();
			String sNewest = newest == 0 ? "N/A" : new Date(newest).toString();
			o.writeLine("File path: " + Files.getFile(AppFile.BACKUP_DIR));
			o.writeLine("Smallest File: " + sMin);
			o.writeLine("Largest File: " + sMax);
			o.writeLine("Oldest File: " + sOldest);
			o.writeLine("Latest File: " + sNewest);
			o.writeLine("Footprint File Count: " + fpfCount);
			o.writeLine("File Count: " + fileCount);
			o.writeLine("Total Size: " + FormatUtils.formatDiskSize(totalSize));
		} 
		catch (Exception e)
		{
			o.writeErrorLine(e.getMessage());
		} 
		finally 
		{
			if (ci != null) 
			{
				ci.close();
			}
		}
	}
	
	@IcliDocBrief("Returns tobackup files matching the given regular expression")
	@IcliUsage("[regex filter]")
	@IcliUsageExample("(E|e)rror")
	public void execContains(IcliInput i, IcliOutput o) throws IOException
	{
		String[] tokens = i.getSplittedLine();
		
		// Without an argument, the pattern .cache is used, where the dot matches any character.
		// find() tests the pattern against the bare file name only.
		Pattern filter = tokens.length > 2 ? Pattern.compile(tokens[2]) : Pattern.compile(".cache");
		CloseIterator<FileInfo> it = null;
		try
		{
			File cacheDir = Files.getFile(AppFile.BACKUP_DIR);
			it = DirIteratorFactory.create(cacheDir.getAbsolutePath(), "*", true);
			while (it.hasNext())
			{
				FileInfo f = it.next();
				if (filter.matcher(f.getFileName()).find())
				{
					o.writeLine(f.getFileName());
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// a missing folder simply lists nothing
		}
		catch (IOException e)
		{
			o.writeErrorLine(e.getMessage());
		}
		finally
		{
			if (it != null)
				it.close();
		}
		
		o.writeLine();
	}
	
	@IcliDocBrief("Verifies the tobackup folder against the backuplist")
	public void execVerify(IcliInput i, IcliOutput o) throws IOException
	{
		Database db = null;
		try
		{
			File toBackupDir = Files.getFile(AppFile.BACKUP_DIR);
			// The query excludes rows whose uncsize is zero or less.
			String query = "SELECT name, type, namehash, "+ "hashtype, hash, crc, uncsize "
					+ "FROM backuplist WHERE uncsize > 0";
			db = new Database();
			db.open(Files.getFile(AppFile.NEW_INDEX_DATABASE).getAbsolutePath());
			IndexIterator<String[]> it = db.execStep(query);
			final int BUFFER = 2048;
			int filesChecked = 0;
			int errors = 0;
			String name = null;
			while (it.hasNext())
			{
				try
				{
					String[] row = it.next();
					
					name = row[0];
					
					int type = Integer.parseInt(row[1]);
					String nameHash = row[2];
					int hashType = Integer.parseInt(row[3]);
					String hash = row[4];
					// The crc column is parsed as a signed int, and masking gives its unsigned
					// form. A stored -1 becomes 4294967295, and the check below accepts either
					// value.
					long crc = Integer.parseInt(row[5]);
					long crc2 = crc & 0xFFFFFFFFL;
					long size = Long.parseLong(row[6]);
					
					// Only types 0 and 1 are verified. Other rows are skipped before they are
					// printed or counted.
					if ((type != 0) && (type != 1))
						continue;
					
					o.writeLine("\n" + name);
					
					filesChecked++;
					
					// Payloads live in a subfolder named by the first two characters of the name
					// hash. A hash of 3f9a, for example, is looked for as file 3f9a inside folder
					// 3f.
					File parent = new File(toBackupDir.getAbsolutePath() + File.separatorChar 
									       + nameHash.substring(0, 2));
					File child = new File(parent.getAbsolutePath() + File.separatorChar + nameHash);
					// A row whose payload file is absent has already been printed and counted as
					// checked, but it reports no error.
					if (!parent.isDirectory() || (!child.exists()))
					{
						continue;
					}
					// A single file named temp in the same subfolder receives the decoded output.
					// It is overwritten for each row.
					File temp = new File(parent.getAbsolutePath() + File.separatorChar + "temp");
					
					InputStream inputStream = null;
					CheckedInputStream cis;
					try
					{
						inputStream = new FileInputStream(child);
						// The CRC32 sits below the DataPackInputStream, so the checksum covers the
						// raw bytes read from the payload file. The temp file and its size reflect
						// what DataPackInputStream yields.
						inputStream = cis = new CheckedInputStream(inputStream, new CRC32());
						inputStream = new BufferedInputStream(inputStream);
						inputStream = new DataPackInputStream(inputStream);
						try (OutputStream os = new BufferedOutputStream(new FileOutputStream(temp), BUFFER))
						{						
							byte[] data = new byte[BUFFER];
							int count;
							while  ((count = inputStream.read(data, 0, BUFFER)) != -1)
							{
			                    os.write(data, 0, count);
			                }
							os.flush();
						}
					}
					finally
					{
						if (inputStream != null)
							inputStream.close();
					}
					
					long tempSize = temp.length();
					long tempCRC = cis.getChecksum().getValue();
					String method = null;
					
					// hashType 1 selects MD5 and 2 selects SHA-256. Any other value, or a type 1
					// row, skips the hash comparison.
					if (hashType == 1)
						method = "MD5";
					else if (hashType == 2)
						method = "SHA-256";
					
					if ((method != null) && (type != 1))
					{
						MessageDigest messageDigest = MessageDigest.getInstance(method);
				        FileInputStream fis = new FileInputStream(temp);
				                
				        DigestUtils.updateDigest(messageDigest, fis);
				        
				        fis.close();
		                byte[] digest = messageDigest.digest();
		                String tempHash = HexConvert.binToHex(digest);
		                
		                // The hex comparison ignores case, so stored hashes match in either case.
		                if (!tempHash.equalsIgnoreCase(hash))
		                {
		                	o.writeLine("Index hash: " + hash);
		                	o.writeLine("file hash: " + tempHash);
		                	errors++;
		                }
					}
					
					if ((tempCRC != crc) && (tempCRC != crc2))
					{
						o.writeLine("Index crc: " + crc + " ~ " + crc2);
						o.writeLine("file crc: " + tempCRC);
						errors++;
					}
					if (tempSize != size)
					{
						o.writeLine("Index size: " + size);
						o.writeLine("file size: " + tempSize);
						errors++;
					}
					
					temp.delete();
					
					o.writeLine("Checked");
				}
				catch (Exception e)
				{
					// A failure on one row is counted as an error, and the loop continues with the
					// next row.
					o.writeLine("General error: " + e.getMessage());
					errors++;
				}
			}
			o.writeLine("Total files checked: " + filesChecked);
			o.writeLine("Errors encountered: " + errors);
		}
		catch (Exception e)
		{
			o.writeErrorLine(e.getMessage());
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}
}
