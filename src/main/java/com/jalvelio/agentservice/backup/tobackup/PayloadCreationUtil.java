package com.jalvelio.agentservice.backup.tobackup;

import java.io.File;

/**
 * Utility class for creation of payloads.
 *
 */
public class PayloadCreationUtil
{
	/**
	 * Tells if two byte arrays differ.
	 *
	 * @param d1 array one
	 * @param d2 array two
	 * @return {@code true} if arrays differ
	 */
	public static final boolean arraysDiffer(byte[] d1, byte[] d2)
	{
		// If either array is null, a NullPointerException is thrown.
		if (d1.length != d2.length)
			return true;

		for (int i=0; i<d1.length; i++)
		{
			if (d1[i]!=d2[i])
				return true;
		}

		return false;
	}

	/**
	 * Creates directories <b>00-0F</b> and <b>10-FF</b> in the given backup directory.
	 *
	 * @param backupDir The backup directory within which to make sub-directories.
	 */
	public static void makeBuckets(File backupDir)
	{
		int i=0;
		File f;

		for (; i<16; ++i)
		{
			// Values below 16 get a leading 0, so 10 gives "0A". The second loop continues from
			// 16, giving "10" through "FF".
			f = new File(backupDir, "0" + Integer.toHexString(i).toUpperCase());
			f.mkdir();
		}

		for (; i<256; ++i)
		{
			f = new File(backupDir, Integer.toHexString(i).toUpperCase());
			f.mkdir();
		}
	}
}
