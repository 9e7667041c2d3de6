/*
 * Tracks one NTFS volume's change journal across runs, keeping the journal ID, last USN and last
 * scan time in an XML state file and an FRN-to-directory map in a serialized file, both in a
 * per-volume subdirectory. iterateChangesSinceLastRun opens the volume, loads the previous state
 * and decides whether reading can resume from the last USN; if it can, IntermediateCallback keeps
 * the map current, rebuilds each record's full path, applies the exclusions and hands the rest to
 * the caller. Saving the new state is deferred into saveJournalStateCommand, which only flush
 * runs, and the next iteration discards a save that was never flushed. syncScan runs an iteration
 * that forwards nothing and flushes, which only advances the stored state.
 */
package com.jalvelio.agentservice.changejournal.ntfs;

import com.jalvelio.agentframework.logging.Log4JLogger;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.os.win32.VolumeUtil;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.util.BackupUtils;
import com.jalvelio.util.PrimitiveLongSet;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.Invoke;
import com.jalvelio.util.invoke.constructs.IoCommand;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

/**
 * NTFS Change journal tracker for a given drive.
 * 
 */
public class CjTracker
{
	// Reasons not relevant for backup; the complement is used as reason mask when reading the journal
	public final long NON_BACKUP_RELATED_CHANGES = 2244720L;
	
	// Change journal states
	private static class State
	{
		/**
		 * -1 when no state file exists; compared with the queried journal ID to detect a journal
		 * that was recreated.
		 */
		public long journalID;
		/**
		 * Resume position: the USN of the last record handled, or the journal's NextUsn after a
		 * first scan.
		 */
		public long lastUSN;
		/**
		 * Set only when a scan is saved; its presence in the loaded file is what marks an earlier
		 * completed scan.
		 */
		public String lastScanStr;
		public boolean firstScan;	

		/**
		 * An empty Properties gives journalID -1, lastUSN 0, no last scan and firstScan true,
		 * which is how a fresh current state starts.
		 */
		private State(Properties p) {
			journalID = Long.parseLong(p.getProperty("lastJournalID", "-1"));
			lastUSN = Long.parseLong(p.getProperty("lastUSN", "0"));
			lastScanStr = p.getProperty("lastScan", null);
			firstScan = true;

			if (lastScanStr != null) 
				firstScan = false;
		}

		/**
		 * A missing state file yields the same defaults as an empty one.
		 */
		public static State load(File propsFile) throws IOException {
			Properties p = new Properties();

			if (propsFile.exists())
				try (FileInputStream fis = new FileInputStream(propsFile)) {
					p.loadFromXML(fis);
				}

			return new State(p);
		}

		/**
		 * Writes the three keys the constructor reads; lastScanStr must be set first because
		 * Properties does not accept null values.
		 */
		public void save(File propsFile) throws IOException {
			Properties p = new Properties();

			p.setProperty("lastUSN", Long.toString(lastUSN));
			p.setProperty("lastJournalID", Long.toString(journalID));
			p.setProperty("lastScan", lastScanStr);

			try (FileOutputStream fos = new FileOutputStream(propsFile)) {
				p.storeToXML(fos, "Journal State as on " + new Date().toString());
			}
		}
	};

	public static final String 	DIR_MAP_FILE_NAME = "dirmap.ser",
								TRACK_STATE_FILE_NAME = "trackinfo.xml";

	/**
	 * Loaded or built in each iteration, updated record by record, and set to null once the save
	 * command has written it.
	 */
	private Map<Long, NtfsChangeJournal.DirectoryEntry> 	frn2dirMap;
	private final File 										mapFile;
	private final File 										trackInfoFile;
	private final String 									volumePath;
	/**
	 * True only while syncScan runs; it silences the purged-USN message and the first-scan
	 * exception.
	 */
	private boolean 										syncScan = false;
	/**
	 * A no-op until an iteration finishes reading; flush runs it and then resets it.
	 */
	private IoCommand 										saveJournalStateCommand = Invoke.getIoNoc();


	/**
	 * Initializes a new instance of CjTracker 
	 * Volume path has to be a plain drive path: "C:" NOT \\.\C:
	 * 
	 * @param volumePath drive letter
	 * @param stateDir to save tracker files in
	 */
	public CjTracker(String volumePath, File stateDir)
	{
		if (!StringUtils.hasText(volumePath))
			throw new IllegalArgumentException("Empty volume path not allowed");

		if (stateDir == null)
			throw new ArgumentNullException("stateDir");

		// The volume name is looked up only for this debug line, so any failure is ignored.
		try {
			NtfsChangeJournal.CJ_LOGGER.debug("Creating change journal tracker for volume " + VolumeUtil.GetVolumeNameForVolumeMountPoint(volumePath));
		} catch (Exception e) {
			// volume name is only needed for logging
		}

		// Jetzt ein Unterverzeichnis auf der Ebene des Volumes anlegen
		stateDir = new File(stateDir, String.valueOf(StringUtils.urlEncode(volumePath)));
		// A false result from mkdirs is not checked; the isDirectory test below covers both a
		// directory that already existed and one that could not be made.
		stateDir.mkdirs();

		if (!stateDir.isDirectory())
			throw new IllegalStateException(Shortcuts.$L("C_J_Error_creating_state_dir") + " " + stateDir);

		this.mapFile = new File(stateDir, DIR_MAP_FILE_NAME);
		this.trackInfoFile = new File(stateDir, TRACK_STATE_FILE_NAME);
		// Backslashes are removed so "C:\" becomes "C:", the form used for the \\.\ device path
		// and as the root name in the directory lookup.
		this.volumePath = volumePath.replace("\\", "");
	}
	
	/**
	 * Returns a fingerprint of the current tracker state file
	 * 
	 * @return fingerprint as 16 byte hex (md5)
	 */
	public String getSyncToken() {
		// The token changes with every saved state, because each save writes a new lastScan value
		// and header timestamp.
		byte[] content = FileUtils.readTextFile(trackInfoFile).toString().getBytes();
		try {
			MessageDigest md5Calc = MessageDigest.getInstance("md5");
			byte[] md5 = md5Calc.digest(content);
			return StringUtils.hexEncode(md5);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Flushes any outstanding changes to disk. Use this or iterateChangesSinceLastRun
	 * will discard pending changes in tracking information. 
	 */
	public void flush() throws IOException {
		// Resetting to a no-op makes a second flush do nothing; after a save the map is null and
		// would otherwise be written again.
		saveJournalStateCommand.execute();
		this.saveJournalStateCommand = Invoke.getIoNoc();
	}

	/**
	 * @return volume path
	 */
	public String getVolumePath() {
		return this.volumePath;
	}
	
	/**
	 * @return volume handle
	 * @throws IOException
	 */
	private long getVolumeHandle() throws IOException {
		// GENERIC_READ, FILE_SHARE_READ | FILE_SHARE_WRITE, OPEN_EXISTING
		return BackupApi.CreateFile("\\\\.\\" + volumePath, Integer.MIN_VALUE,
				3, 0L, 3,
				0, 0L);
	}

	/**
	 * Closes previously aquired volume handle 
	 * @param handle
	 * @throws IOException
	 */
	private static void closeVolumeHandle(long handle) throws IOException {
		// Handles of zero or less are treated as never opened.
		if (handle > 0)
			BackupApi.CloseHandle(handle);
	}
	
	/**
	 * Special iterateChangesSinceLastRun for consistency checks without actual processing.
	 *
	 * @param l Context logger
	 */
	public void syncScan(Logger l) throws IOException, NtfsChangeJournalException
	{
		// Returning true skips every record, so the callback never runs, yet each record still
		// updates the directory map and moves lastUSN forward.
		Transform<UsnRecord, Boolean> ignoreCondition = new Transform<UsnRecord, Boolean>() {
			@Override public Boolean transform(UsnRecord t) {
				return true;
			}		
		};
		
		CjTrackerIterationCallback emptyCallback = new CjTrackerIterationCallback() {
			@Override public boolean receiveChangeData(String fullPath, UsnRecord rec) {
				return true;
			}		
		};
		
		List<String> emptyList = Collections.emptyList();

		// The flag is reset in finally so a failed sync scan does not leave later iterations in
		// sync mode.
		syncScan = true;
		try {
			iterateChangesSinceLastRun(l, emptyList, ignoreCondition, emptyCallback);
			// A first scan in sync mode does not throw, so this flush also persists its starting
			// position.
			flush();
		} finally {
			syncScan = false;
		}
	}

	/**
	 * Iterates change journal data for a certain drive
	 * beginning at the start position and proceeding with the updates
	 * Real full path building but potentiall slow.
	 *
	 * @param l Context logger
	 * @param ignoreAbsolutePaths absolute paths to ignore for change journal processing
	 * @param ignoreNameCondition name based exclusion condition in addition to optional full path ex-
	 * 		cludes
	 * @param callback records per callback with {full path-name, record} as args and stops 
	 * 		processing when returning false.
	 * @throws IOException
	 * @throws NtfsChangeJournalException
	 */
	public synchronized CjTrackerIterationStats iterateChangesSinceLastRun(Logger l,
			List<String> ignoreAbsolutePaths,
			Transform<UsnRecord, Boolean> ignoreNameCondition,
			CjTrackerIterationCallback callback)
					throws IOException, NtfsChangeJournalException
	{
		long t1 = System.currentTimeMillis();
		long cnt = 0;
		long skipCnt = 0;
		DateFormat df = DateFormat.getDateTimeInstance();
		// Drops any save left unflushed by an earlier iteration.
		saveJournalStateCommand = Invoke.getIoNoc();
		final Logger lgr = (l != null) ? l : new Log4JLogger(
				org.apache.log4j.Logger.getLogger(this.getClass()));

		// IGNORE LIST CHECK
		final PrimitiveLongSet excludedDirFrns = NtfsChangeJournal.buildFrnIdx(ignoreAbsolutePaths);

		long volHandle = getVolumeHandle();

		try {
			lgr.logInfo(Shortcuts.$L("C_J_Loading_tracker_state"));
			State lastState = State.load(trackInfoFile);
			final State currentState = new State(new Properties());
			// Starts as a first scan and resumes only if a scan was recorded before; the checks
			// below can force a first scan again.
			if (lastState.lastScanStr != null)
				currentState.firstScan = false;

			UsnJournalData d;

			try {
				d = NtfsChangeJournal.queryUSNJournal(volHandle);
			} catch (NtfsChangeJournalException e) {
				// ERROR_JOURNAL_NOT_ACTIVE
				if (e.getErrorCode() != 1179) {
					throw e;
				}
				lgr.logInfo(Shortcuts.$L("C_J_Activiting_for_volume_XX", this.volumePath));
				NtfsChangeJournal.activateUsnJournal(volHandle);
				// A journal that was just activated has no history to resume from.
				currentState.firstScan = true;

				d = NtfsChangeJournal.queryUSNJournal(volHandle);
			}

			final UsnJournalData data = d;

			lgr.logDebug("Journal Data:" + data);

			// A new journal ID means the old USNs belong to a journal that no longer exists.
			if (!currentState.firstScan && data.UsnJournalID != lastState.journalID) {
				lgr.logFine(Shortcuts.$L("C_J_Journal_ID_changed"));
				currentState.firstScan = true;
			}

			// Records after the last USN have been purged, so changes could be missed; e.g.
			// lastUSN 0x1000 with FirstUsn 0x2000 forces a first scan.
			if (!currentState.firstScan && data.FirstUsn > lastState.lastUSN) {
				if (!syncScan) {
					lgr.logFine(Shortcuts.$L("C_J_Last_USN_XX_not_in_journal", "0x" + Long.toHexString(lastState.lastUSN)));
				}
				currentState.firstScan = true;
			}

			// Load directory map
			if (currentState.firstScan || !mapFile.exists()) {
				// A missing map without a first scan rebuilds the map but still resumes from the
				// last USN.
				String s = Shortcuts.$L("C_J_Building_tracker_dir_lookup");
				lgr.logInfo(s);
				lgr.prlog(s);
				frn2dirMap = NtfsChangeJournal.buildDirectoryLookup(this.volumePath);
			} else {
				try {
					String s = Shortcuts.$L("C_J_Loading_tracker_dir_lookup");
					lgr.logInfo(s);
					lgr.prlog(s);

					// TODO: Lookup map as disk based B-tree ??
					frn2dirMap = Cast.uncheckedConvert(BackupUtils.loadObject(mapFile));
				} catch (Exception e) {
					// An unreadable map is rebuilt and also forces a first scan.
					lgr.logWarning(Shortcuts.$L("C_J_Error_Loading_tracker_dir_lookup", e.getMessage()));
					lgr.logFine(Shortcuts.$L("C_J_Rebuilding_tracker_dir_lookup"));
					frn2dirMap = NtfsChangeJournal.buildDirectoryLookup(this.volumePath);
					currentState.firstScan = true;
				}
			}

			if (currentState.firstScan) {
				// Nothing is read on a first scan; the next run starts from the journal's current
				// end.
				currentState.lastUSN = data.NextUsn;
			} else {
				String s = Shortcuts.$L("C_J_Iterating_volume_change_journal");
				lgr.logInfo(s);
				lgr.prlog(s);

				IntermediateCallback intermediateCallback = new IntermediateCallback(
						excludedDirFrns, ignoreNameCondition, callback);
				// Seeded so the position stays unchanged when no records arrive.
				intermediateCallback.lastUSN = lastState.lastUSN;
				NtfsChangeJournal.readUSNJournal(volHandle, lastState.lastUSN,
						~NON_BACKUP_RELATED_CHANGES, false, data.UsnJournalID, intermediateCallback);

				// Any error inside the callback surfaces as code 1.
				if (intermediateCallback.failed)
					throw new NtfsChangeJournalException(intermediateCallback.failureMsg, 1);
				// This is the USN of the last record handled, including a record on which the
				// caller's callback stopped the iteration.
				currentState.lastUSN = intermediateCallback.lastUSN;
				currentState.firstScan = false;
				cnt = intermediateCallback.cnt;
				skipCnt = intermediateCallback.skipCnt;
			}

			// Code ausfuehren wenn alle Callbacks durch sind
			saveJournalStateCommand = new IoCommand() {
				// Runs only through flush; it captures currentState, data, df and lgr, and any
				// failure is rethrown as a RuntimeException rather than an IOException.
				@Override public void execute() throws IOException {
					String s;

					s = Shortcuts.$L("C_J_Saving_tracker_state_XX", volumePath);
					lgr.logInfo(s);
					lgr.prlog(s);
					try {
						// TODO: Lookup map as kryo|protobuf?
						BackupUtils.saveObject(frn2dirMap, mapFile);
						// Releasing the map means the next iteration must load or build it again.
						frn2dirMap = null;
						currentState.lastScanStr = df.format(new Date());
						currentState.journalID = data.UsnJournalID;
						currentState.save(trackInfoFile);
					} catch (Exception e) {
						throw new RuntimeException(Shortcuts.$L("C_J_Error_Saving_tracker_state", e.getMessage()));
					}	
				}
			};

			NtfsChangeJournal.CJ_LOGGER.debug("Scanning took "	+ (System.currentTimeMillis() - t1) / 1000 
					+ "s");

			// The first scan's state is saved before throwing code 2, so the next run can resume;
			// the counts are zero.
			if (currentState.firstScan && !syncScan) {
				flush();
				throw new NtfsChangeJournalException(Shortcuts.$L("C_J_Not_useable_for_first_scan"), 2);
			}
		} finally {
			// Runs on every exit, including exceptions.
			closeVolumeHandle(volHandle);
			lgr.flush();
		}

		// Elapsed time is truncated to whole seconds.
		return new CjTrackerIterationStats(cnt, (System.currentTimeMillis() - t1) / 1000, skipCnt);
	}

	/**
	 * Callback for single record processing
	 */
	private class IntermediateCallback implements UsnRecordCallback
	{
		private final PrimitiveLongSet excludedDirFrns;
		private final Transform<UsnRecord, Boolean> ignoreRecordCondition;
		private final CjTrackerIterationCallback callback;

		/**
		 * cnt counts records fully handled, skipped ones included; a record that fails or stops
		 * the iteration is not counted.
		 */
		int cnt = 0, skipCnt = 0;
		long lastUSN = 0;
		/**
		 * One stack is reused and cleared for each record.
		 */
		Stack<NtfsChangeJournal.PathEntry> lastPath = new Stack<>();
		boolean failed = false;
		String failureMsg = "";

		public IntermediateCallback(PrimitiveLongSet excludedDirFrns,
				Transform<UsnRecord, Boolean> ignoreNameCondition,
				CjTrackerIterationCallback callback) {
			this.excludedDirFrns = excludedDirFrns;
			this.ignoreRecordCondition = ignoreNameCondition;
			this.callback = callback;
		}

		@Override public boolean record(UsnRecord[] r)
		{
			for (UsnRecord record : r) {
				// The map is updated before the path is built, so later records in the same batch
				// see directories created or renamed here.
				NtfsChangeJournal.updateDirectoryLookup(frn2dirMap, record);

				String fullPath;
				boolean skip;

				try {
					// Set before anything can fail, so a failing or stopping record still becomes
					// the resume position.
					this.lastUSN = record.USN;

					// Rebuild Path
					boolean bFirst = true;

					lastPath.setSize(0);
					try {
						lastPath = NtfsChangeJournal.getPathStack(frn2dirMap, lastPath, record);
					} catch (NtfsChangeJournalException e) {
						// Code 3 is what getPathStack throws for a parent missing from the map;
						// only that triggers a rebuild.
						if (e.getErrorCode() != 3)
							throw e;

						NtfsChangeJournal.CJ_LOGGER.info("Directory lookup incomplete, recuilding...");
						lastPath.setSize(0);
						// Rebuilds from the full MFT and replaces the field, so the save command
						// writes the rebuilt map.
						frn2dirMap = NtfsChangeJournal.buildDirectoryLookup(volumePath);

						try {
							lastPath = NtfsChangeJournal.getPathStack(frn2dirMap, lastPath, record);
						} catch (NtfsChangeJournalException e2) {
							if (e2.getErrorCode() == 3)
								throw new NtfsChangeJournalException(Shortcuts.$L("C_J_Error_Map_incomplete_after_rebuild"), 3);
							else
								throw e;
						}
					}

					skip = (lastPath == null);
					fullPath = "";
					bFirst = true;

					// Entries pop root first; e.g. root "C:", directory "docs", record "a.txt"
					// give "C:\docs\a.txt". An excluded FRN anywhere on the path, the record's own
					// included, skips the record, so exclusions cover whole subtrees.
					while ((!skip) && (!lastPath.empty())) {
						NtfsChangeJournal.PathEntry e = lastPath.pop();

						if (excludedDirFrns.contains(e.frn)) {
							skip = true;
							break;
						}

						if (bFirst) {
							fullPath = e.name;
							bFirst = false;
						} else {
							fullPath += File.separatorChar + e.name;
						}
					}

					if (!skip) {
						// The record condition is checked only for records that passed the FRN
						// check; true means skip.
						skip = (ignoreRecordCondition != null && ignoreRecordCondition.transform(record));
					}

					if (!skip) {
						// Returning false here stops reading without setting failed, so the
						// iteration ends normally.
						if (!callback.receiveChangeData(fullPath, record))  // Immediate processing
							return false;								
					} else skipCnt++;
				} catch (Exception e) {
					// Any exception, the caller's callback included, is logged and stops the read;
					// the message becomes the code 1 exception.
					NtfsChangeJournal.CJ_LOGGER.error(e);
					this.failureMsg = e.getMessage();
					this.failed = true;
					return false;
				}

				this.cnt++;
			}

			return true;
		}	
	}
}
