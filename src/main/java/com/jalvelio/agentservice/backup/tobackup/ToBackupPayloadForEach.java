package com.jalvelio.agentservice.backup.tobackup;

import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.constructs.IoOperation;
import com.jalvelio.util.invoke.itql.CloseIterator;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Walks over the payload entries in the toBackup directory.
 *
 */
public class ToBackupPayloadForEach
{
	/**
	 * Walks over the payload entries in the toBackup directory.
	 *
	 * @param toBackupDir The toBackup directory instance.
	 * @param bucketsNotFiles If true look only in the '00-FF' directories, otherwise also
	 *                        walk into the contents of those directories.
	 * @param operation The operation to perform on each payload entry.
	 * @throws IOException If any IO operations fail.
	 */
	public void foreach(File toBackupDir, boolean bucketsNotFiles, IoOperation<File> operation) throws IOException
	{
		if (operation == null) {
			throw new ArgumentNullException("operation");
		}

		CloseIterator<FileInfo> ci  = null;

		try
		{
			// If toBackupDir is missing, the walk ends with no entries visited.
			ci = DirIteratorFactory.create(toBackupDir.getAbsolutePath());

			for (FileInfo fi : Itq.from(ci))
			{
				// Only two-character directories count as buckets, and loose files at the top
				// level are skipped.
				if (!fi.isDirectory() || fi.getFileName().length()!=2) {
					continue;
				}

				if (bucketsNotFiles)
				{
					// The bucket directory itself is passed on, and its contents are not listed.
					operation.perform(fi.getFile());
					continue;
				}

				CloseIterator<FileInfo> ci2 = null;

				try
				{
					// A bucket that has disappeared is skipped, and the walk moves on to the next
					// one.
					ci2 = DirIteratorFactory.create(fi.getPath());

					for (FileInfo fi2 : Itq.from(ci2))
					{
						// Every entry in the bucket is passed on, subdirectories included, with no
						// extension filter.
						operation.perform(fi2.getFile());
					}
				}
				catch (FileNotFoundException fnfe)
				{

				}
				finally
				{
					if (ci2!=null) {
						ci2.close();
					}
				}

			}
		}
		catch (FileNotFoundException fnfe)
		{

		}
		finally
		{
			if (ci!=null) {
				ci.close();
			}
		}
	}
}
