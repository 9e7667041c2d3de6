/*
 * Builds one volume's backup selection from the NTFS change journal rather than by walking the
 * whole volume. indexFromNode copies the previous backup list into the selected list. It then
 * replays the journal's changes since the last run through applyChangesToSelectionTables, which
 * screens each record with the spec from getProcFilterSpec and adds, removes or rescans entries in
 * the index store. When the previous list is empty, the copy fails or the replay throws, it falls
 * back to manualScan, which hands the folder to an indexer from the alternate factory. The context
 * flags are read once, in the constructor, and stay fixed for the object's lifetime.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.BatchSelectionInserter;
import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;
import com.jalvelio.agentframework.index.indexing.SelectionDirInfo;
import com.jalvelio.agentframework.index.indexing.SelectionDirInfoProvider;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerProgressCallbackI;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.agentframework.logging.Log4JLogger;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.os.win32.FileInformationMinimal;
import com.jalvelio.agentframework.os.win32.Util;
import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionPreference;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceExtraDataProvider;
import com.jalvelio.agentservice.changejournal.ntfs.CjProcessingPopulationFilterSpec;
import com.jalvelio.agentservice.changejournal.ntfs.CjTracker;
import com.jalvelio.agentservice.changejournal.ntfs.CjTrackerIterationCallback;
import com.jalvelio.agentservice.changejournal.ntfs.NtfsChangeJournal;
import com.jalvelio.agentservice.changejournal.ntfs.NtfsChangeJournalException;
import com.jalvelio.agentservice.changejournal.ntfs.UsnRecord;
import com.jalvelio.agentservice.indexdb.sqlite.IndexDatabase;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Function;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.OutParam;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangeJournalVolumeIndexer implements SubSelectionIndexer
{

	/**
	 * Tracker for the single volume this indexer serves; it supplies the volume path, the sync
	 * scan and the iteration over changes since the last run.
	 */
	private final CjTracker cjVolumeTracker;
	private final Logger logger;	
	private final org.apache.log4j.Logger appLogger;
	private final SelectionIndexerContext context;
	/**
	 * Invoked once per manualScan, so each full rescan of a volume or renamed folder gets a fresh
	 * indexer.
	 */
	private final Function<SubSelectionIndexer> alternateIndexerFactory;
	/**
	 * These flags are snapshots of the context taken in the constructor and used to skip costly
	 * checks for each record; later changes to the context are not seen.
	 */
	private final boolean definedProfileInclusions;
	private final boolean definedProfileDateExclusion;
	private final boolean definedProfileFileNameExcludePatterns;
	private final boolean definedLocalDateExclusion;
	private final boolean definedLocalDirNameExcludes;
	private final boolean definedLocalFileNameExcludePatterns;
	private final ResourceExtraDataProvider resourceExtraDataProvider;

	
	/**
	 * volumeTracker and resourceExtraDataProvider must be non-null, and so must context, because
	 * its methods are called here; a null logger is replaced by a log4j logger for this class.
	 */
	public ChangeJournalVolumeIndexer(SelectionIndexerContext context, CjTracker volumeTracker, Logger logger, Function<SubSelectionIndexer> alternateIndexerFactory, ResourceExtraDataProvider resourceExtraDataProvider)
	{
		this.appLogger = NtfsChangeJournal.CJ_LOGGER;
		if(volumeTracker == null)	
			throw new ArgumentNullException("volumeTracker");
		if(resourceExtraDataProvider == null)	
			throw new ArgumentNullException("resourceExtraDataProvider");
		
		if(logger == null)
		{
			this.logger = new Log4JLogger(org.apache.log4j.Logger.getLogger(getClass()));
		}
		else
			this.logger = logger;
		
		cjVolumeTracker = volumeTracker;
		
		this.context = context;
		this.alternateIndexerFactory = alternateIndexerFactory;
		this.resourceExtraDataProvider = resourceExtraDataProvider;
		definedProfileInclusions = context.definedProfileInclusions();
		definedProfileDateExclusion = context.definedProfileDateExclusion();
		definedProfileFileNameExcludePatterns = context.definedProfileFileNameExcludePatterns();
		definedLocalDateExclusion = context.definedLocalDateExclusion();
		definedLocalDirNameExcludes = context.definedLocalDirNameExcludes();
		definedLocalFileNameExcludePatterns = context.definedLocalFileNameExcludePatterns();
		
	}
	
	/**
	 * Sends the same message through both prlog and logInfo of the one logger.
	 */
	private void logInfoBoth(String s)
	{
		logger.prlog(s);
		logger.logInfo(s);
	}

	/**
	 * Collects absolute paths that the journal iteration should skip for this volume: only the
	 * volume root if the profile excludes it, otherwise the forced exclusions derived from the
	 * backup and cache directories that lie on this volume.
	 */
	@SuppressWarnings("deprecation")
	private List<String> buildIgnoreFullPathsList(SelectionNode volumeNode) {
		List<String> excludedFullPaths = new ArrayList<String>();
		// The trailing backslash matters because on Windows new File("C:") resolves to the current
		// directory of drive C, while "C:\" is the drive root.
		File volumeRoot = new File(cjVolumeTracker.getVolumePath() + "\\");

		if(context.isProfileExcludedDir(volumeRoot.getAbsolutePath()))
		{
			excludedFullPaths.add(volumeRoot.getAbsolutePath());
			return excludedFullPaths;   // Everything is excluded..
		}
		
		ForcedExclusions forcedExclusions = new ForcedExclusions(Files.getFile(AppFile.BACKUP_DIR),  Files.getFile(AppFile.CACHE_DIR));
		// A set, so a path that appears as both a directory and a file exclusion is added only
		// once.
		Set<String> forcedExlusionFullPaths = new HashSet<String>();
		for(File f : forcedExclusions.getSortedExcludedDirs()) forcedExlusionFullPaths.add(f.getAbsolutePath());
		for(File f : forcedExclusions.getSortedExcludedFiles()) forcedExlusionFullPaths.add(f.getAbsolutePath());
		
		// Both sides are lowercased because Windows paths are case-insensitive; with volume "C:",
		// a cache dir "c:\App\cache" is kept and "D:\x" is dropped.
		String prefix = cjVolumeTracker.getVolumePath().toLowerCase();
		for (String fullPath : Itq.from(forcedExlusionFullPaths))
		{
			if(fullPath.toLowerCase().startsWith(prefix))
				excludedFullPaths.add(fullPath);
		}
		if(definedProfileInclusions)
			return excludedFullPaths;
		
		// This really doesn't have any effect so far. 
		SelectionRule[] rootFilters = context.getUserFilters(volumeNode);
		if(null != rootFilters && rootFilters.length > 0)
		{
			return excludedFullPaths;
		}
		
		return excludedFullPaths;
	}
	
	
	/**
	 * The excluded paths are computed once here and captured; the returned spec keeps its own
	 * helpers and file-information buffer across all of its calls.
	 */
	private CjProcessingPopulationFilterSpec getProcFilterSpec(SelectionNode volumeNode)
	{
		final List<String> exludedFullPathsList = buildIgnoreFullPathsList(volumeNode);
		
		return new CjProcessingPopulationFilterSpec()
		{
			// Reused by every elligableForInclude call and overwritten by each file-information
			// read, so its contents are valid only until the next read.
			FileInformationMinimal fileInfoFlyWeight = new FileInformationMinimal();
			VolumeIndexingUserSelectionHelper userSelHelper = new VolumeIndexingUserSelectionHelper(volumeNode);
			 ProfiledSelectionHelper profiledSelectionHelper = new ProfiledSelectionHelper(context);
			 private final ProfiledSelections profiledSelections = ProfiledSelections.getInstance();
			
			@Override
			public List<String> getExcludedFullPaths() {
				return exludedFullPathsList;
			}

			// Returns a new predicate on each call; true drops the record before the callback sees
			// it. It uses only the record's bare file name: directories are checked against local
			// dir-name excludes, files against profile and local file-name patterns.
			@Override
			public Transform<UsnRecord, Boolean> getExclCondition() {
				return new Transform<UsnRecord, Boolean>() {
					
					@Override
					public Boolean transform(UsnRecord input) {
						// 0x10 = FILE_ATTRIBUTE_DIRECTORY
						boolean isDir = (input.attrib & 0x10L) > 0;
						if(isDir)
						{
							if(definedLocalDirNameExcludes)
							{
								if(!definedProfileInclusions)  // With profile inclusions this is handled in elligableForInclude
									if(context.isRelativeExcludedDir(input.fileName))
										return true;
							}
						}
						else
						{
							// Built from the bare name, not the full path, so the pattern matches
							// see only the file name.
							File file = new File(input.fileName);
							if(definedProfileFileNameExcludePatterns)
							{
								if(context.matchProfileGlobalExclusion(file))
									return true;
							}
							if(definedLocalFileNameExcludePatterns)
							{
								if(!definedProfileInclusions)  // With profile inclusions this is handled in elligableForInclude
									if(context.matchGlobalExclusion(file))
										return true;
							}
						}
						
						return false;
					}
				};
			}

			// Decides in a fixed order, and the first definite answer wins: profile date exclusion
			// for files, then profile inclusion rules, then local date exclusion, and finally the
			// user selection. For example, with profile inclusions, a directory under an included
			// C:\Docs returns true without consulting the user selection.
			@SuppressWarnings("deprecation")
			@Override
			public boolean elligableForInclude(String fullPath, UsnRecord record)
			{
				boolean isDir = (record.attrib & 0x10L) > 0;
				// A value of 0 means the date has not been read, or the read failed; the local
				// date check reuses a nonzero value instead of reading again.
				long fileLastModifiedDate = 0;
				
				//// Profile date exclusion for files:
				if (!isDir && definedProfileDateExclusion)
				{
					try
					{
						Util.getFileInformationMinimal(fullPath, fileInfoFlyWeight);
						fileLastModifiedDate = fileInfoFlyWeight.ftLastWriteTime;
						if (context.isDateProfileExcluded(fileLastModifiedDate))
							return false;
					} 
					catch (Exception e)
					{
						// A failed read only warns and falls through, so the file is not excluded
						// by date.
						appLogger.warn(String.format("Unable to get file info for %s", fullPath));
					}
				}
				
				
				// BEGIN PROFILE INCLUSIONS. Only relevant if we have inclusions, else we rely on the userSelHelper for inclusion
				if(definedProfileInclusions)
				{
					if (isDir)
					{
						if(context.isProfileIncludedDir(fullPath))
							return true;
						
						if(context.isPartOfProfileIncludedPath(fullPath))
							return true;
						
						// Walk up the parents and check for an included dir, which would trump any userSels...
						File dir = new File(fullPath).getParentFile(); 
						while(dir != null)
						{
							String absPath = dir.getAbsolutePath();
							if (context.isProfileIncludedDir(absPath))
							{
								return true;
							}
							if (profiledSelections.getIncludeFiltersForDir(absPath) != null)
							{
								return true;
							}
							dir = dir.getParentFile();
						}
						// Before passing dirs to userSelHelper, handle Local Dir Exclusions
						if(definedLocalDirNameExcludes)  // to save time, only do this if enabled.
						{
							// Reached only when no ancestor is included, so a local dir-name
							// exclusion can reject only directories the profile does not pull in.
							if(context.isRelativeExcludedDir(record.fileName))
								return false;
						}
					}
					else
					{
						if(context.isProfileIncludedFile(fullPath))
							return true;

						// EXCLUDE and INCLUDE decide immediately; any other state falls through to
						// the profile filter and local pattern checks.
						SelectionPreference state = profiledSelectionHelper.isProfiledIncludedOrExcluded(fullPath);

						switch(state)
						{
							case EXCLUDE: return false;
							case INCLUDE: return true;
							default: break;
						}

						if(definedProfileInclusions)
						{
							File f = new File(fullPath);
							Filter[] filters =  context.getProfileFilters(f);
							if (profiledSelectionHelper.isProfileFilterIncluded(filters, record.fileName))
								return true;
						}
						
						// Checked here against the full path, because getExclCondition skips local
						// file patterns when profile inclusions are defined.
						if(definedLocalFileNameExcludePatterns)
						{
							File f = new File(fullPath);
							if(context.matchGlobalExclusion(f))
							{
								return false;
							}
						}
					}
				} // END PROFILE INCLUSIONS
				
				
				//// Nothing above caused us to reject, so do the local date exclusion now, reading the date if we haven't already:
				if(definedLocalDateExclusion)
				{
					// Reads the date only if the profile date check did not already read it.
					if (fileLastModifiedDate == 0)
					{
						try
						{
							Util.getFileInformationMinimal(fullPath, fileInfoFlyWeight);
							fileLastModifiedDate = fileInfoFlyWeight.ftLastWriteTime;
						} 
						catch (Exception e)
						{
							appLogger.warn(String.format("Unable to get file info for %s", fullPath));
						}
					}

					// A date still 0 after a failed read never triggers the local date exclusion.
					if(fileLastModifiedDate != 0 && context.isDateLocalExcluded(fileLastModifiedDate))
					{
						return false;
					}
				}
				// With no earlier decision, the user selection for the volume node decides
				// inclusion.
				return userSelHelper.isUserIncluded(fullPath, isDir);

			}
		};
	}
	
	/**
	 * The model must really be an IndexDatabase, because it is cast to one below; the node name
	 * serves as the volume identifier, and setting the active volume id first scopes the later
	 * store calls to this volume.
	 */
	@Override
	public SelectionStats indexFromNode(final Sqlite2SelectionIndexingStore model, SelectionNode node, final SelectionIndexerProgressCallbackI callback) throws InterruptedException, IndexException
	{
		final String volume = node.getName();

		model.setActiveVolumeId(model.volume2VolumeId(volume));
		// With no previous backup list there is nothing to apply changes to, so the whole volume
		// is scanned.
		if (((IndexDatabase) model).getBackupListFileCount() <= 0)
		{
			// No entries in the backup list -- OK, lets fully index this time.
			logInfoBoth(Shortcuts.$L("C_J_Previous_backup_list_empty"));
			try
			{
				appLogger.debug(String.format("Doing volume %s change journal sync scan", volume));
				// A sync scan failure is only logged; the full scan below runs either way.
				cjVolumeTracker.syncScan(logger);
			} 
			catch (Exception e)
			{
				appLogger.error(String.format("Error during change journal sync scan of volume %s: %s", volume, e.getMessage()), e);
			}
			return manualScan(volume, model, callback);
		}        
		
		try{
			appLogger.debug(String.format("Copying volume backup list for %s to selected list", volume));
			model.copyVolumeBackupListToSelectedList(volume, true);
		} catch(Exception e)
		{
			appLogger.error(String.format("Failed to copying volume backup list for %s to selected list, performing brute force scan.", volume), e);
			return manualScan(volume, model, callback);
		}

		// A directory renamed into the selection is rescanned as a whole if it still exists;
		// failures are rethrown as RuntimeException carrying only the message, which the journal
		// callback catches and records.
		final Operation<String> renamedIntoOp = new Operation<String>()
		{
			@Override
			public void perform(String folder)
			{
				if(new File(folder).isDirectory())
				{
					try
					{
						manualScan(folder, model, callback);
					} catch (Exception e)
					{
						throw new RuntimeException(e.getMessage());
					}
				}
			}
		};
		
		// A directory renamed away has its whole subtree removed from the selected entries.
		final Operation<String> renamedOutOfOp = new Operation<String>()
		{
			@Override
			public void perform(String folder)
			{
				try
				{
					model.removeSelectedSubtree(folder);
				} catch (Exception e)
				{
					throw new RuntimeException(e.getMessage());
				}
			}
		};
		
		try
		{
			appLogger.debug(String.format("Applying changes to selection tables for volume %s", volume));
			applyChangesToSelectionTables(cjVolumeTracker, getProcFilterSpec(node), logger, renamedIntoOp, renamedOutOfOp);
		} 
		catch (Exception e)
		{
			// On any failure, this volume's selected entries are removed before the full rescan,
			// so the rescan does not start from partially applied changes.
			logger.logInfo(e.getMessage());
			if(appLogger.isInfoEnabled())
				appLogger.info("Error applying changes to selection tables for volume " + volume , e);
				
			appLogger.debug(String.format("Removing volume %s entries from selection tables", volume));
			model.removeSelectedSubtree(node.getName());
			appLogger.debug(String.format("Doing a manual scan for volume %s", volume));
			return manualScan(volume, model, callback);
		}
		if(appLogger.isDebugEnabled())
			appLogger.debug(String.format("Calculating selection statistics for volume %s", volume));
		
		// Stats are computed from the store only on the incremental path; every fallback returns
		// the alternate indexer's own stats.
		return ((IndexDatabase) model).calcSelectionStats(volume);

	}

	/**
	 * Any failure, whether a journal, IO or callback error (the last surfaces as the
	 * SQLiteException below), is logged and then rethrown as NtfsChangeJournalException with code
	 * 1.
	 */
	@SuppressWarnings("deprecation")
	public void applyChangesToSelectionTables(final CjTracker cjTracker, final CjProcessingPopulationFilterSpec filterSpec, final Logger logger, final Operation<String> renamedIntoOp, final Operation<String>  renamedOutOfOp) throws SQLiteException, NtfsChangeJournalException
	{
		if(appLogger.isDebugEnabled())
			System.out.println("CJ-CHANGES");
		boolean iterationCompleted;
		try
		{
			long startTimeMS = System.currentTimeMillis();
			// Carries a callback failure message out of the anonymous callback; a non-null value
			// after iteration means at least one record failed.
			final OutParam<String> errStr  = new OutParam<String>();
			errStr.set(null);
			
			cjTracker.iterateChangesSinceLastRun(logger, filterSpec.getExcludedFullPaths(), filterSpec.getExclCondition(), new CjTrackerIterationCallback()
			{
 				// Writes go through the context's index model and its batch inserter, not through
 				// the model argument of indexFromNode.
 				final Sqlite2SelectionIndexingStore idx = context.getIndexModel();
				BatchSelectionInserter indexInserter = idx.getBatchSelectionInserter();
				FileInformationMinimal fileInformation = new FileInformationMinimal();
				final boolean outputDebug = appLogger.isDebugEnabled();
				
				// Returns the id of the directory node; the directory's write time and extra data
				// are supplied through a provider object instead of being read here.
				private int addNodePath(final String fullPath) throws InterruptedException, IOException, IndexException
				{
					return indexInserter.addNode(fullPath, new SelectionDirInfoProvider() {
						
						@Override
						public SelectionDirInfo get() throws IOException, InterruptedException {
							Util.getFileInformationMinimal(fullPath, fileInformation);
							byte[] extraData = resourceExtraDataProvider.getExtraDataForDirectory(fullPath);
							return new SelectionDirInfo(fileInformation.ftLastWriteTime, null, extraData);
						}
					});
				}
				
				// A file's parent directory is added first to obtain the dirId; the file is then
				// added with its current write time and size as a user-specified include.
				private void addToIndex(final String fullPath, final UsnRecord record, final boolean isDir) throws IOException, IndexException, InterruptedException
				{
					if(isDir)
					{
						addNodePath(fullPath);
					}
					else
					{
						String parentPath = new File(fullPath).getParent();
						int dirId = addNodePath(parentPath);

						Util.getFileInformationMinimal(fullPath, fileInformation);
						byte[] extraData = resourceExtraDataProvider.getExtraDataForFile(fullPath, fileInformation.fileSize);
						indexInserter.addItem(dirId, 
								fullPath,
								fileInformation.ftLastWriteTime, 
								fileInformation.fileSize, 
								InclusionAuthority.USER, 
								InclusionMethod.SPECIFIC_INCLUDE,
								null,
								extraData);
					}
				}
				
				// Checks run in order: delete or rename-old first, then records without create or
				// rename-new, then close records. For example, Reason 0x80000100 (create and
				// close) is added, while 0x100 alone (create, no close) is ignored until its close
				// record arrives. It returns false only after a handling failure.
				@Override
				public boolean receiveChangeData(String fullPath, UsnRecord record)
				{
					try
					{
						// Don't bother with anything that isn't currently eligible for inclusion.
						if (!filterSpec.elligableForInclude(fullPath, record))
							return true;
						
						boolean isDir = (record.attrib & 0x10L) != 0;
						boolean printOutput =  (appLogger.isDebugEnabled() && (fullPath.contains("Folder131483") || fullPath.contains("Folder131589")));
						// 0x1200 = USN_REASON_RENAME_OLD_NAME | USN_REASON_FILE_DELETE
						if ((record.Reason & 0x1200L) != 0)
						{
							if(outputDebug) appLogger.debug("CJ Change DELETE: " + fullPath);							
							// 0x1000 = USN_REASON_RENAME_OLD_NAME
							if(isDir && (record.Reason & 0x1000L) != 0)
							{
								if(printOutput) System.out.println("CJ Renamed out of: " + fullPath);
								renamedOutOfOp.perform(fullPath);
							}
							else 
							{
								if(printOutput) System.out.println("CJ Remove Selected Path out of: " + fullPath);
								idx.removedSelectedPath(fullPath, isDir);
							}
                            
							return true;
						}
						// 0x2100 = USN_REASON_RENAME_NEW_NAME | USN_REASON_FILE_CREATE
						if((record.Reason & 0x2100L) == 0)
						{
							if (outputDebug) appLogger.debug("CJ Change REPLACE: " + fullPath);
							if(printOutput) System.out.println("CJ Adding to index for file change: " + fullPath);
							this.addToIndex(fullPath, record, isDir);
							return true;
						}

						// 0x80000000 and above: USN_REASON_CLOSE
						if((record.Reason & 0xFFFFFFFF80000000L) != 0)
						{
							if (outputDebug) appLogger.debug("CJ Change ADD: " + fullPath);
							// 0x2000 = USN_REASON_RENAME_NEW_NAME
							if(isDir && (record.Reason & 0x2000L) != 0)
							{
								if(printOutput) System.out.println("CJ Renamed into: " + fullPath);
								renamedIntoOp.perform(fullPath);
							}
							else
							{
								if(printOutput) System.out.println("CJ Adding to index: " + fullPath);
								this.addToIndex(fullPath, record, isDir);
							}
							return true;
						}
					} catch (Exception e)
					{
						// The failure is logged and its message kept for the caller; returning
						// false reports that this record failed.
						appLogger.error("Failed to add changed entry: " + fullPath, e);
						errStr.set(e.getMessage());
						return false;
					}
					// Create or rename-new records without a close bit end here and change
					// nothing.
					return true;
				}
			});
			appLogger.debug("Change apply took: " +(System.currentTimeMillis()-startTimeMS));
			if(errStr.get() != null)
				throw new SQLiteException(errStr.get());
			iterationCompleted = true;
		} catch(NtfsChangeJournalException e)
		{
			iterationCompleted = false;
			String msg = Shortcuts.$L("C_J_Error_Iterating_volume_change_journal", cjTracker.getVolumePath(), e.getMessage());
			// Error code 1 is logged as a warning; any other code is logged as info.
			if(e.getErrorCode() == 1)
			{
				logger.logWarning(msg);
			}
			else
				logger.logInfo(msg);
		}
		catch(IOException e)
		{
			iterationCompleted = false;
			logger.logWarning(Shortcuts.$L("C_J_Error_Iterating_volume_change_journal", cjTracker.getVolumePath(), e.getMessage()));
		} catch(Exception e)
		{
			iterationCompleted = false;
			logger.logWarning(Shortcuts.$L("C_J_Error_Iterating_volume_change_journal", cjTracker.getVolumePath(), e.getMessage()));
		}
		if(appLogger.isDebugEnabled())
			System.out.println("CJ-CHANGES");
		// Every failure path above leaves iterationCompleted false and converges here.
		if(!iterationCompleted)
			throw new NtfsChangeJournalException(Shortcuts.$L("C_J_Error_Iteration_did_not_complete"), 1);
		
	}
	
	/**
	 * Finds the selection node for the folder; a missing node becomes a NullPointerException,
	 * which is wrapped with the folder name into an IndexException like every other failure.
	 * InterruptedException is rethrown unwrapped, so cancellation still reaches the caller.
	 */
	private SelectionStats manualScan(String folder, Sqlite2SelectionIndexingStore model, SelectionIndexerProgressCallbackI callback) throws IndexException,  InterruptedException
	{
		try{
			appLogger.debug(String.format("Doing a manual scan of %s", folder));
			SelectionNode target = context.getBackupSet().findFileSystemSelectionNode(folder, true, false);
			if(target == null)
				throw new NullPointerException("Not found");
			
			SubSelectionIndexer alt = alternateIndexerFactory.invoke();
			SelectionStats res = alt.indexFromNode(model, target, callback);
			if(appLogger.isDebugEnabled()) appLogger.debug(String.format("Scanned %d folders and %d files in %d bytes", res.getFolderCount(), res.getFileCount(), res.getTotalBackupSize()));
			return res;
		} catch(InterruptedException ex)
		{
			throw ex;
		} catch( Exception e)
		{
			throw new IndexException(Shortcuts.$L("C_J_Error_scanning_folder_XX", folder, e.getMessage()), e );
		}
	}
}
