package com.jalvelio.agentservice.changejournal.ntfs;

import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.os.win32.Util;
import com.jalvelio.util.PrimitiveLongSet;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.JRas;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * To use the NtfsChangeJournal-class, you have to obtain a volume handle (see BackupAPI.CreateFile).
 */
public class NtfsChangeJournal
{
	public static final Logger CJ_LOGGER = Logger.getLogger("NTFS-CHANGE-JOURNAL");
	
	/**
	 * Single node in the directory lookup.
	 * Filename and FRN of parent. 
	 */
	public static class DirectoryEntry implements Serializable {
		/**
		 * The lookup map is persisted by serialization, so changing fields or this UID makes saved
		 * maps unreadable. The tracker then rebuilds them.
		 */
		private static final long serialVersionUID = -7850040370791874535L;
		public String name;
		long parentFRN;
		DirectoryEntry(String name, long parentFRN) {
			this.name = name;
			this.parentFRN = parentFRN;
		}
	}
	
	static {	
		// The library must be loaded before init, so the first use of this class does both before
		// any native call.
		JRas.isAvailable(); // Load Library
		
		// Initialize DLL
		init();
	}

	// Queries the journal on the given volume handle
	// Does not enforce that journaling is active
	public static native UsnJournalData queryUSNJournal(long fHandle) throws IOException,
		NtfsChangeJournalException;

	// Activates the journal on the given volume handle
	public static native void activateUsnJournal(long fHandle) throws IOException;

	/**
	 * A null callback is rejected here, before the native read starts.
	 */
	public static void readUSNJournal(long fHandle, long startUSN, long reasonmask,
			boolean returnOnlyOnClose, long journalID, UsnRecordCallback callback)
					throws IOException {
		if (callback == null) {
			throw new NullPointerException();
		}
		readUSNJournalN(fHandle, startUSN, reasonmask, returnOnlyOnClose, journalID, callback);
	}

	// Reads the journal from the given startUSN on, filtered by the given reasonmask.
	// The callback is called when new data has been read.
	private static native void readUSNJournalN(long fHandle, long startUSN, long reasonmask,
			boolean returnOnlyOnClose, long journalID, UsnRecordCallback callback)
					throws IOException;

	// Enumerates the MFT records within the given USN range, returns the root FRN
	public static long enumerateUSN(long fHandle, char driveLetter, long startFRN, long lowUSN,
			long highUSN, UsnRecordCallback callback) throws IOException {
		if (callback == null) {
			throw new NullPointerException();
		}
		return enumerateUSN0(fHandle, driveLetter, startFRN, lowUSN, highUSN, callback);
	}

	/**
	 * Enumerates the MFT
	 * 
	 * @throws IOException
	 */
	private static native long enumerateUSN0(long fHandle, char driveLetter, long startFRN,
			long lowUSN, long highUSN, UsnRecordCallback callback) throws IOException;

	private static native void init();

	/**
	 * Builds the directory hierarchy mapping.<br>
	 * Remark: This will take some time depending on the size of the MFT
	 * 
	 * @return Map with FRNs and DirectoryEntry objects
	 * @throws IOException
	 * @throws NtfsChangeJournalException
	 */
	public static Map<Long, DirectoryEntry> buildDirectoryLookup(String volume)
			throws IOException, NtfsChangeJournalException {

		// GENERIC_READ, FILE_SHARE_READ | FILE_SHARE_WRITE, OPEN_EXISTING
		long h = BackupApi.CreateFile("\\\\.\\" + volume, Integer.MIN_VALUE,
				3, 0L, 3,
				0, 0L);

		try {
			// Only directories are stored; files are resolved through their parent FRN.
			final Map<Long, DirectoryEntry> map = new HashMap<Long, DirectoryEntry>();

			UsnJournalData data = queryUSNJournal(h);

			// Enumerates from FRN 0 over USNs 0 to NextUsn, covering every record present at this
			// point.
			long rootFRN = enumerateUSN(h, volume.charAt(0), 0, 0, data.NextUsn,
					new UsnRecordCallback() {

				@Override
				public boolean record(UsnRecord[] r) {
					if (r != null)
						for (int i = 0; i < r.length; i++) {
							// FILE_ATTRIBUTE_DIRECTORY
							if ((r[i].attrib & 0x10L) > 0)
								map.put(r[i].FRN,
										new DirectoryEntry(r[i].fileName, r[i].parentFRN));
						}

					return true;
				}
			});

			// Add root directory
			map.put(rootFRN, new DirectoryEntry(volume, 0));
			// The root is stored under the volume name with parent 0, which ends every parent
			// walk.
			return map;
		} finally {
			// Closed even when the query or enumeration fails.
			BackupApi.CloseHandle(h);
		}
	}

	/**
	 * Updates the directory lookup
	 * 
	 * @param dirLookup
	 * @param record
	 */
	public static void updateDirectoryLookup(Map<Long, DirectoryEntry> dirLookup, UsnRecord record) {
		// FILE_ATTRIBUTE_DIRECTORY
		if ((record.attrib & 0x10L) != 0) {
			// USN_REASON_CLOSE
			if ((record.Reason & ~(long)Integer.MAX_VALUE) != 0) {
				// USN_REASON_FILE_CREATE
				if ((record.Reason & 0x100L) != 0)
					dirLookup.put(record.FRN,
							new DirectoryEntry(record.fileName, record.parentFRN));

				// USN_REASON_RENAME_NEW_NAME
				if ((record.Reason & 0x2000L) != 0)
					dirLookup.put(record.FRN,
							new DirectoryEntry(record.fileName, record.parentFRN));

				// USN_REASON_FILE_DELETE
				if ((record.Reason & 0x200L) != 0)
					dirLookup.remove(record.FRN);
			}
		}
	}

	/**
	 * Builds fast idx for intersection computation
	 */
	public static PrimitiveLongSet buildFrnIdx(List<String> absolutePaths)
	{
		// Paths whose file ID cannot be read map to 0 and are dropped, so such a path excludes
		// nothing.
		return new PrimitiveLongSet(
				Itq.from(absolutePaths)
				.select(new Transform<String, Long>() {
					@Override public Long transform(String input) {
						long id;

						try {
							id = Util.getFileId(input);
						} catch (Exception e) {
							id = 0;
							CJ_LOGGER.debug("UNABLE TO GET FILE ID FOR " + input);
						}

						return id;
					}					
				})
				.where(new Transform<Long, Boolean>() {
					@Override public Boolean transform(Long input) {
						return input != 0;
					}
				})
				.toList());
	}

	/**
	 * Loads the directory name for the given FRN out of the given directory
	 * lookup
	 * 
	 * @param map
	 *            Directory lookup
	 * @param FRN
	 *            File reference number
	 * @return The directory name, null if the name could not be found
	 */
	public static String getDirectoryNameForFRN(Map<Long, DirectoryEntry> map, long FRN) {
		// The result ends with a separator and includes the root, e.g. "dir" under root "C:" gives
		// "C:\dir\". It is null when any ancestor is missing.
		DirectoryEntry entry;

		String path = "";
		do {
			entry = map.get(FRN);
			if (entry == null)
				return null;

			path = entry.name + File.separator + path;

			FRN = entry.parentFRN;
		} while (entry.parentFRN != 0);

		return path;
	}

	/**
	 * Used internally by getPathStack
	 */
	public static class PathEntry
	{
		public String name;
		public long frn;
	}

	/**
	 * Pushes the path components of the given record onto a stack,
	 * the record itself first and the root last. Changes might have parent 
	 * directories not represented in the dir lookup. In this case
	 * an NtfsChangeJournalException is thrown.
	 * 
	 * @param lookupMap
	 *            Directory lookup
	 * @param stack
	 *            Stack to build up path entries
	 * @param rec
	 *            Record to get the path for
	 * @return Path stack (which is the passed methods argument also)
	 * @throws NtfsChangeJournalException
	 */
	public static Stack<PathEntry> getPathStack(Map<Long, DirectoryEntry> lookupMap,
			Stack<PathEntry> stack, UsnRecord rec) throws NtfsChangeJournalException {

		// The record is pushed first and the root last, so popping gives root-to-leaf order. On a
		// missing ancestor, code 3 is thrown with the stack partly filled.
		DirectoryEntry entry;
		PathEntry e;

		e = new PathEntry();
		e.frn = rec.FRN;
		e.name = rec.fileName;
		stack.push(e);

		long FRN = rec.parentFRN;

		do {
			entry = lookupMap.get(FRN);
			if (entry == null)
				throw new NtfsChangeJournalException("Directory map incomplete", 3);

			e = new PathEntry();
			e.frn = FRN;
			e.name = entry.name;
			stack.push(e);

			FRN = entry.parentFRN;
		} while (entry.parentFRN != 0);

		return stack;
	}
}
