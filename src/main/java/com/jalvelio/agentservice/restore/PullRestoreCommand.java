/*
 * Restores the files of a backup set by taking each file's data from the local cache, from
 * temporary files left by an earlier attempt, or from the server, and writes it to disk or to a
 * plug-in virtual file system. performRestore drives the run. restoreFromLocalfiles walks the
 * restore set by backup date, extracts whatever is already available locally and collects the
 * remaining entries into a HashFile. restoreFromServer sends that HashFile through an
 * ArchiveFilesRequest with retries, and the received files are then extracted. Directories and
 * symbolic links are recreated last. The inherited fields restoreSet, skipped, error and logger
 * are shared across these steps, and restoreSet is only usable until performRestore nulls it.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.RestoreFileCallback;
import com.jalvelio.agentframework.restore.RestoreSet;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.restore.RestoreTargetVfs;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.brc.HashFile;
import com.jalvelio.agentservice.brc.HashFileEntry;
import com.jalvelio.agentservice.brc.HashFileV1;
import com.jalvelio.agentservice.cache.CacheFactory;
import com.jalvelio.agentservice.cache.FileCacheImpl;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.spcomms.restore.ArchiveFilesRequest;
import com.jalvelio.agentservice.util.BackupUtils;
import com.jalvelio.util.file.CreateDirFailedException;
import com.jalvelio.util.file.nativefs.SymLink;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.invoke.constructs.ex.ExOperation;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Pull-style restore command that overrides the performRestore step of AbstractRestoreCommand and
 * otherwise relies on the base class for transfer, stream copying, overwrite checks and shared
 * state.
 */
public class PullRestoreCommand extends AbstractRestoreCommand {

	private final Logger log4j = Logger.getLogger(PullRestoreCommand.class);

	/**
	 * The debug level is read once, when the command is constructed, so a later change to the
	 * logger level does not affect this command's debug output.
	 */
	private final boolean isDebugEnabled = log4j.isDebugEnabled();
	
    /**
     * When true, the cache is searched for the entries of every backup date; when false, it is
     * searched only for entries grouped under a backup date of epoch zero.
     */
    private final boolean useCache;
    
	/**
	 * Convenience constructor that delegates with useCache set to false, so cache lookups happen
	 * only for entries with a zero backup date.
	 */
	public PullRestoreCommand(BackupSetId backupSetID,
	        ExtractOptions options,
			RestoreSet restoreFileMap,
			RestoreFileCallback callback,
			PasswordRequestor requestor) {
	   
	    this(backupSetID, options, 
	            restoreFileMap, callback, requestor, false);
	    
    }

	public PullRestoreCommand(BackupSetId backupSetID,
            ExtractOptions options,
	        RestoreSet restoreFileMap,
	        RestoreFileCallback callback,
	        PasswordRequestor requestor,
	        boolean useCache) {
		
		super(backupSetID,
		        options,
		        restoreFileMap,
		        callback,
		        requestor);
	
		this.useCache = useCache;
	}

    @Override
	protected void performRestore() throws InterruptedException {

		// Directories are taken out before clearRestoreDirectories so they can still be restored
		// after all file content has been written.
		List<RestoreSetEntry> dirlist = restoreSet.getRestoreDirectories();
		List<SymLink> symLinks = new ArrayList<SymLink>();
		restoreSet.clearRestoreDirectories();
		HashFile hashfile = new HashFile();
        
        // The hash file type is chosen once here; every later step uses it only through the
        // HashFile methods addEntry and size.
        if (requestWithNameHashes) {
            hashfile = new HashFileV1();
        }
		// check local files to see if we already have them
		 
		try {
		    // Fills hashfile with the entries that still need server data and symLinks with links
		    // to recreate, extracting cache hits and complete earlier downloads along the way; a
		    // directory that cannot be created aborts the restore with error -1.
		    restoreFromLocalfiles(hashfile,
		            symLinks, useCache);
		}
		catch (CreateDirFailedException e) {
			logger.prlogErr(messages.getString("R_C_Unable_to_restore") + " : " +
					e.getMessage());
			error = -1;
			return;
		}


		//from here on no need to store all the RestoreSetEntries in RestoreSet
		restoreSet.clearAll();
		// Nulled so the entries can be reclaimed; nothing after this point in the method may touch
		// restoreSet.
		restoreSet = null;
		// An empty hash file means every entry was satisfied locally, skipped, or turned into a
		// symbolic link, so no server request is made.
		if (hashfile.size() == 0) { // check if we have everything from the local cache
			if (dirlist != null) {
				restoreDirectories(dirlist); // restore directories
			}
			
			if (symLinks != null) {
				restoreLinks(symLinks);
			}

			// The skipped warning takes precedence over error and warning counts; error is set to
			// 0 only in the fully successful branch and otherwise keeps its previous value.
			if (skipped) {
				logger.prlogWarn(messages.getString("PR_D_files_skipped_during_restore"));
				logger.logWarning(messages.getString("PR_D_files_skipped_during_restore"));
			} else if (logger.getErrorCount() > 0) { // Completed with errors
				logger.prlog(Shortcuts.$L("PR_D_restore_completed_with_errors"));
				logger.logInfo(Shortcuts.$L("PR_D_restore_completed_with_errors"));
			} else if (logger.getWarningCount() > 0) { // Completed with warnings
				logger.prlog(Shortcuts.$L("PR_D_restore_completed_with_warnings"));
				logger.logInfo(Shortcuts.$L("PR_D_restore_completed_with_warnings"));
			} else { // completed successfully
				logger.prlog(messages.getString("PR_D_Successfully_completed_restore"));
				logger.logInfo(messages.getString("PR_D_Successfully_completed_restore"));
				error = 0;
			}
			return;
		}

		// restoreTmp is the same directory addFilesToHashFile checks for earlier downloads named
		// by the entry's hex name hash, with a ".ztmp" suffix for compressed data.
		ArchiveFilesRequest afRequest = new ArchiveFilesRequest(backupSetID, 
		        hashfile, restoreTmp, requestor);
        afRequest.setExtractOptions(options);

		// lastOk is true only when the final transfer ended with code 0 or with the
		// bypassConnection case accepted by restoreFromServer.
		boolean lastOk = restoreFromServer(afRequest);

		// restore the files that were received
		if (!restoreDirect) {
			// A positive count from extractReceived marks the restore as skipped, which then
			// suppresses the success message below.
			int r = extractReceived(afRequest.getNumRetrievedEntries(),
					afRequest.getRetrievedFilesIterator());
			if (r > 0) {
				skipped = true;
			}
		}

		if (dirlist != null) {
			restoreDirectories(dirlist); // restore directories
		}
		
		if (symLinks != null) {
			restoreLinks(symLinks);
		}

		// Entries still failed after all retries are listed by path; the cast relies on every
		// entry having been built as an ExtHashEntry in addFilesToHashFile.
		if (afRequest.getNumErrorEntries() > 0) {
			Iterator<?> it = afRequest.getErrorFilesIterator();
			logger.logWarning(messages.getString("R_C_Following_files_not_restored"));
			while (it.hasNext()) {
				ExtHashEntry entry = (ExtHashEntry) it.next();
				logger.logWarning(entry.getFdata().getFullPath());
			}
		}
		if (skipped) {
			logger.prlogWarn(messages.getString("PR_D_files_skipped_during_restore"));
			logger.logWarning(messages.getString("PR_D_files_skipped_during_restore"));
		} else if (lastOk
				&& afRequest.getNumErrorEntries() == 0
				&& hashfile.size() == 0) { //completed successfully
			logger.prlog(messages.getString("PR_D_Successfully_completed_restore"));
			logger.logInfo(messages.getString("PR_D_Successfully_completed_restore"));
			error = 0;
		}

		// Progress is reset to zero once the command has finished.
		setValue(0);

	}
	
	/**
	 * Runs after all file data is written; each link is created relative to the extract path,
	 * honouring the recurse option.
	 */
	private void restoreLinks(List<SymLink> symLinks) {
		
		if (symLinks != null) {
			for(SymLink symLink : symLinks) {
				symLink.create(options.extractpath, options.recurse);
			}
			
		}
		
	}
	
	private void restoreFromLocalfiles(final HashFile hashfile,
			final List<SymLink> symLinks,
			final boolean useCache)
		throws InterruptedException, CreateDirFailedException {
			// Collects cache hits across all backup dates so that extractFromCache runs once,
			// after the per-date pass.
			final List<RestoreSetEntry> cachedFiles = new ArrayList<RestoreSetEntry>();
			// The cache size is read once; an empty cache turns off every lookup for this restore.
			final int numCacheFiles = CacheFactory.getInstance().getNumCacheEntries();
		
			restoreSet.foreachBackupDate(new ExOperation<Pair<Date, List<RestoreSetEntry>>>() {
				@Override
				public void perform(Pair<Date, List<RestoreSetEntry>> context) throws Exception {
					Date bdate = context.getLeft();
					List<RestoreSetEntry> flist = context.getRight();
					
					// Example: with 5 cached entries and useCache false, only the list for backup
					// date 0 is searched; with useCache true, every date's list is. Hits are
					// removed from flist before it is passed on, so they are not requested from
					// the server.
					if ((numCacheFiles > 0) && (bdate.getTime() == 0L || useCache)) {
						getCachedFiles(flist, cachedFiles);
					}
					addFilesToHashFile(hashfile,
							flist, bdate, restoreTmp,
							symLinks);
				}
			});
			
			//extract the files found in the cache; the ones that could not be
			//extracted are requested from the server
			if (cachedFiles.size() > 0) {
				// Successful extractions are removed from cachedFiles; whatever remains is
				// requested from the server under a zero backup date. Example: 10 entries, 3 in
				// the cache, 1 fails to extract, so 7 are requested under their own date and 1
				// under date 0.
				extractFromCache(cachedFiles);
				if (cachedFiles.size() > 0) {
					addFilesToHashFile(hashfile,
							cachedFiles, new Date(0L),
							restoreTmp, symLinks);
				}
			}
	
			// Clears the remaining entries, which have already been copied into the hash file.
			cachedFiles.clear();
		}

	/**
	 * @param files List<RestoreSetEntry>(in)
	 * @param foundList List<RestoreSetEntry>(out)
	 */
	private void getCachedFiles(List<RestoreSetEntry> files, List<RestoreSetEntry> foundList)
	    throws InterruptedException {

		// Moves every entry whose hex name hash is present in the cache from files into foundList,
		// in place.
		if (isDebugEnabled) {
		    log4j.info("[getCachedFiles]: enter");
		}

		logger.prlog(messages.getString("R_C_Searching_for_files_in_cache"));
		logger.logFine(messages.getString("R_C_Searching_for_files_in_cache"));
		FileCacheImpl fileCache = CacheFactory.getInstance();
		// After a removal, i-- makes the loop revisit the same index, which now holds the
		// following element. Example: hits at indices 2 and 3 are both found, because after
		// removing index 2 the old index 3 is checked as 2.
		for (int i = 0; i < files.size(); i++) { //iterate over files and find them in the cache
			if (currentThread.isInterrupted()) throw new InterruptedException();
			RestoreSetEntry fd = files.get(i);
			// The cache is keyed by the entry's hex name hash turned into a String.
			if (fileCache.inCache(new String(fd.getnameHashHex()))) {
				foundList.add(fd);
				files.remove(i);
				i--;
				if (isDebugEnabled) {
				    log4j.info("[getCachedFiles]found in cache:"+fd.getFullPath());
				}
			}
		}
	}

	/**
	 * For each entry, either finishes it from an existing temporary file, skips it when
	 * overwriting is declined, records it as a symbolic link, or adds an ExtHashEntry to the hash
	 * file. The entry carries a resume offset and the backup date used for the request.
	 */
	protected void addFilesToHashFile(
			 HashFile hashfile,
			 List<RestoreSetEntry> files,
			 Date bdate,
			 File restoreTmp, List<SymLink> symLinks)
			throws InterruptedException, CreateDirFailedException {

		long backupdate = bdate.getTime();
	
	
		// Only the non-direct branch changes this flag, so in restoreDirect mode every entry is
		// requested with compressed set to true.
		boolean compressed = true;
		// The progress maximum is the number of entries in this batch; extractReceivedFile
		// advances the progress value by one per handled entry.
		setMaximum(files.size());
		logger.prlog(messages.getString("R_C_Building_restore_list"));
		logger.logFine(messages.getString("R_C_Building_restore_list"));
		MessageFormat skippedMf = new MessageFormat(messages.getString("R_C_Skipped_TEMPLATE"));		
		Iterator<RestoreSetEntry> it = files.iterator();
		while (it.hasNext()) {
			if (currentThread.isInterrupted()) throw new InterruptedException();
			long resumefrom = 0;
			RestoreSetEntry fd = it.next();
			if (!restoreDirect) {
				String hexHash = new String(fd.getnameHashHex());
				compressed = true;
				File ofile = new File(restoreTmp, hexHash + ".ztmp");
				// A compressed ".ztmp" download is preferred; otherwise the plain file named by
				// the hash is checked and treated as uncompressed.
				if (!ofile.exists()) {
					ofile = new File(restoreTmp, hexHash);
					compressed = false;
				}
				//don't request the file again if a previous attempt already received it
				if (ofile.exists() &&
						ofile.lastModified() == fd.getLastModifiedTime()) {
	
					// The existing length becomes the resume offset. Example: size 1000 with a
					// 400-byte file and a matching modified time requests the entry from offset
					// 400; a mismatched time leaves the offset at 0.
					resumefrom = ofile.length();
					if (((compressed &&
							resumefrom == fd.getCompressedPayloadSize()) ||
							resumefrom == fd.getSize())) {
	
						if (isDebugEnabled) {
						    log4j.info("already here:"+fd.getFullPath());
						}
						try {
							extractReceivedFile(ofile, fd, compressed);
							// A complete earlier download is extracted without a new request; if
							// extraction throws, a warning is logged and the entry falls through
							// to be requested again.
							continue;
						} catch (IOException io) {
							MessageFormat mf = new MessageFormat(messages.getString("R_C_Previous_restore_retry_failed"));
							logger.logWarning(mf.format(new Object[] {fd.getFullPath()}));
						}
					}
				}
			} else {
			    // Paths handled by a plug-in file system skip the overwrite check; other paths
			    // with an existing destination consult checkOverwrite, and a refusal marks the
			    // whole restore as skipped.
			    RestoreTargetVfs restoreVfs = PluginUtil.queryPluginVirtualFileSystem(fd.getFullPath()); 
			    if (restoreVfs == null) {
    				File ofile = BackupUtils.getRestoreToFile(fd.asFdata(), options );
    				if (ofile.exists()) {
    					if (!checkOverwrite(ofile, fd)) {
    						logger.logWarning(skippedMf.format(new Object[] {ofile.getAbsolutePath()}));
    						skipped = true;
    						continue;
    					}
    				}
			    }
			}
	
			// ExtHashEntry keeps the RestoreSetEntry, which lets the failed-entry handling map
			// error entries back to their full paths.
			HashFileEntry entry = new ExtHashEntry(
					fd, fd.getNameHash(), fd.getDataHash(), resumefrom, backupdate,
					fd.getSize(), compressed);
			
			// symbolic links are recreated afterwards instead of being requested
			SymLink symLink = new SymLink();
			// An entry of type 5 whose metadata SymLink.isSymLink accepts fills symLink and is
			// recorded for restoreLinks; every other entry goes into the request.
			if (fd.getType() == 5 &&
			        SymLink.isSymLink(MetaData.fromBytes(fd.getMeta()), symLink)) {
                
			    symLink.setLinkName(fd.getFullPath());
			    symLinks.add(symLink);
			    
			} else {
			
			    hashfile.addEntry(entry);
			}
		}

   }

	/**
	 * @param request ArchiveFilesRequest
	 * @throws InterruptedException
    */
	protected boolean restoreFromServer(ArchiveFilesRequest request)
        throws InterruptedException {

		// Each loop pass is one transfer attempt, so a limit of 3 allows at most three transfers;
		// because the loop is do-while, one transfer happens even when the setting is 0.
		int resumecount = 0;
		int resumemax = Shortcuts.$UI(UserSetting.BACKUP_MAX_RETRY);
        // Progress events are fired before and after the transfer loop, including when the loop
        // ends with a failure.
        BackupCoreFactory.getBackupEventDispatcher()
        	.fireProgressEvent(new BackupEvent(this, 17, backupSet));
        int ecode;
        int rcode; 

        do {
		    
            ErrorResponse errResponse = transfer(6, request);
            ecode = errResponse.getErrorCode();
            rcode = errResponse.getResponseCode();
			if (isDebugEnabled) {
                log4j.info("restoreFiles: transfer error code: "+ecode+" resume count: "+resumecount);
			}
			if (ecode == 0 || ecode > -6) {

			// While attempts remain and some entries failed, the failed entries are moved back
			// into the hash file for the next transfer. This happens only when the transfer
			// returned 0 or the hash file is already empty. it.remove empties the error list so no
			// entry is counted twice.
			if (resumecount < resumemax && request.getNumErrorEntries() > 0) {
			    if (ecode == 0 || request.getHashFile().size() == 0) {
				    HashFile hashfile = request.getHashFile();
				    Iterator<?> it = request.getErrorFilesIterator();
	
					ArrayList<String> failedFileNames = new ArrayList<String>();
				    while (it.hasNext()) {
				        ExtHashEntry entry = (ExtHashEntry)it.next();
				        failedFileNames.add(entry.getFdata().getFullPath());
						hashfile.addEntry(entry);
						it.remove();
				    }
				    String names = StringUtils.join(failedFileNames, ",");
				    logger.prlog(messages.getString("R_C_Retrying_failed_entries")+": "+names);
				    logger.logInfo(messages.getString("R_C_Retrying_failed_entries")+": "+names);
			    }
			    
			} else {
			    //Complete
			    if (ecode == 0) break;
			    if (ecode == -1 && rcode == 0 && bypassConnection) {
			        break;
			    }
			}

			}

			++resumecount;
		    // The delay is applied only for a nonzero error code, so a successful transfer that
		    // re-queued failed entries retries at once.
		    if (resumecount < resumemax && ecode != 0) {
			    MessageFormat mformat = new MessageFormat(""); 
			    mformat.applyPattern(messages.getString("R_C_Waiting_X_Seconds_Before_Resuming_TEMPLATE"));		
			    logger.prlog(mformat.format(new Object[]{new Integer(connectionDelay / 1000)}));				       
			    logger.logFine(mformat.format(new Object[]{new Integer(connectionDelay / 1000)}));				       
			    Thread.sleep(connectionDelay);					
			    mformat = new MessageFormat(""); 
			    mformat.applyPattern(messages.getString("R_C_Trying_To_Resume_TEMPLATE"));
			    Object[] margs = new Object[] {new Integer(resumecount+1), new Integer(resumemax)}; 
			    logger.prlog(mformat.format(margs));				       
			    logger.logFine(mformat.format(margs));				       
			}
		    
		} while (resumecount < resumemax);
		BackupCoreFactory.getBackupEventDispatcher()
        	.fireProgressEvent(new BackupEvent(this, 18, backupSet));

		// Mirrors the break conditions; failed entries may still remain, and the caller checks
		// them separately.
		return ecode == 0 || (ecode == -1 && rcode == 0 && bypassConnection);
		
	}
	
	/**
	 * @param foundList List<RestoreSetEntry>
	  */
	protected void extractFromCache(List<RestoreSetEntry> foundList)
	    throws InterruptedException {

		// For each cache hit, opens the destination, unpacks the cached data through
		// DataPackInputStream, then sets the modified time and optionally permissions. Entries are
		// removed from foundList only when they complete, so those left by any continue are
		// requested from the server by restoreFromLocalfiles.
		logger.prlog(messages.getString("PR_D_Extracting_from_local_cache"));
		logger.logFine(messages.getString("PR_D_Extracting_from_local_cache"));
		
		if (original) {
			logger.prlog(messages.getString("PR_D_Extracting_files_to_original_locations"));
			logger.logFine(messages.getString("PR_D_Extracting_files_to_original_locations"));
		} else {
			logger.prlog(messages.getString("PR_D_Extracting_files_to")+" "+options.extractpath);
			logger.logFine(messages.getString("PR_D_Extracting_files_to")+" "+options.extractpath);
		}
		InputStream inputStream;
		OutputStream outputStream;
		FileCacheImpl fileCache = CacheFactory.getInstance();
		File ofile = null;
		RestoreTargetVfs restoreVfs = null;

		Iterator<RestoreSetEntry> it = foundList.iterator();
		while (it.hasNext()) {

			if (currentThread.isInterrupted()) throw new InterruptedException();
			RestoreSetEntry sd = it.next();

			try {
			    // Reset per entry so a plug-in file system from a previous entry is never reused
			    // for a plain file.
			    restoreVfs = null;
                if (PluginUtil.isPluginPath(sd.getFullPath())) {
                    String[] splits = PluginUtil.splitPluginPath(sd.getFullPath());
                    restoreVfs = PluginUtil.queryPluginInterface(splits[0],
                            RestoreTargetVfs.class);
                }
                
			    if (restoreVfs != null) {
			        ((Set) toClose).add(restoreVfs);
                    outputStream = new BufferedOutputStream(restoreVfs
                            .getRestoreOutputStream(sd));
			        
			    } else {

    				ofile = BackupUtils.getRestoreToFile(sd.asFdata(), options);
    				if (ofile.exists()) {
    					if (!checkOverwrite(ofile, sd)) {
    						continue;
    					}
    					// An existing destination is deleted only after checkOverwrite allows it;
    					// if overwriting is refused, the entry stays in foundList.
    					ofile.delete();
    				}
    				outputStream = new BufferedOutputStream(getRestoreOutputStream(ofile, sd));
			    }
			} catch (CreateDirFailedException e) {
                logger.logError(messages.getString("R_C_Failed_create_dir") +
                ": "+e.getFailedDir().getAbsolutePath());
                // The callback decides whether to continue; a false answer ends the whole restore
                // by throwing InterruptedException.
                if (!callback.createDirFail(e.getFailedDir())) throw new InterruptedException();
                continue;
			    
			} catch (IOException io) {
                logger.logError(messages.getString("R_C_Failed_create_file") +
                ": "+io.getMessage());
                if (restoreVfs == null && !callback.createFileFail(ofile)) throw new InterruptedException();
                continue;
			}

			inputStream = null;
			try {

			    try {
			        inputStream = fileCache.getInputStream(new String(sd.getnameHashHex()));
			        inputStream = new BufferedInputStream(inputStream);
			        // Cached data is stored in data-pack form and is unpacked while it is read.
			        inputStream = new DataPackInputStream(inputStream);

			    } catch (IOException io) {
			        // The output stream opened above is closed here because the outer finally only
			        // closes the input stream.
			        if (outputStream != null) {
			            try {
			                outputStream.close();
			            } catch (InterruptedIOException ex) {
			                log4j.debug("Interrupted closing output for: " +
			                        "'"+sd.getFullPath()+"'.", ex);
			                // Restoring the interrupt flag makes the check at the top of the next
			                // iteration throw InterruptedException.
			                Thread.currentThread().interrupt();
			                
			            } catch (IOException e) {
			                log4j.error("Failed to close output for: " +
                                    "'"+sd.getFullPath()+"'.", e); 
			            }
			        }
			        
			        MessageFormat mf = new MessageFormat(
			                messages.getString("R_C_File_restore_from_cache_failed"));
			        logger.logWarning(mf.format(new Object[] {sd.getFullPath()}));
			        continue;
			    }

			    try {
			        copyStreams(outputStream, inputStream, sd);

			    } catch (IOException io) {
			        MessageFormat mf = new MessageFormat(
			                messages.getString("R_C_File_restore_from_cache_failed"));
			        logger.logWarning(mf.format(new Object[] {sd.getFullPath()}));
			        continue;

			    } finally {
			        if (outputStream != null) {
			            try {
			                outputStream.close();

			            } catch (InterruptedIOException ex) {
			                log4j.debug("Interrupted closing output for: " +
			                        "'"+sd.getFullPath()+"'.", ex);
			                Thread.currentThread().interrupt();
			                
			            } catch (IOException e) {
			                log4j.error("Failed to close output for: " +
			                        "'"+sd.getFullPath()+"'.", e); 
			            }
			        }
			    }

			} finally {
			    if (inputStream != null) {
			        try {
			            inputStream.close();
			        } catch (IOException iox) {
			            log4j.error("Error closing cache file.", iox);
			        }
			    }
			}

			// set the last modified time on the file
			if (sd.getLastModifiedTime() > -1) {
			    if (restoreVfs != null) {
			        try {
			            restoreVfs.setLastModified(sd,
			                    sd.getLastModifiedTime());
			        } catch (IOException e) {
			            logger.logWarning(String.format(
			                    "Failed to set date on plug-in file [%s]: %s",
			                    sd.getFullPath(), e.getMessage()));
			        }
			        
			    } else {
			     	ofile.setLastModified(sd.getLastModifiedTime());
			    }
			}
            
            if (restoreVfs == null && options.restorePermissions) {
                // restore ownership and permissions
                RestoreCommandUtils.restoreMetaInfo(
                        ofile.getAbsolutePath(), sd, 
                        logger);
            }
				
			// Removing the entry here marks it as done, so it is not requested from the server.
			it.remove();
			
			if (restoreVfs != null) {
                logger.logFine(messages.getString("PR_D_Restored_a_file") +
                        " " + restoreVfs.getDisplayName(sd));

			} else {
			    logger.logFine(messages.getString("PR_D_Restored_a_file") +
    			        " " + ofile.getAbsolutePath());
			}
		}

		logger.prlog(messages.getString("PR_D_extracted_files_from_cache"));
		logger.logFine(messages.getString("PR_D_extracted_files_from_cache"));
	}

	/**
	 * @param infile File
	 * @param sd RestoreSetEntry
	 * @param compressed boolean
	 */
	protected void extractReceivedFile(File infile, RestoreSetEntry sd,
			boolean compressed)
				throws InterruptedException, IOException {

		// Writes one previously received temporary file to its destination. Compressed data is
		// unpacked through DataPackInputStream and the temporary file is deleted; uncompressed
		// data is renamed, moved or copied into a plug-in file system. Progress advances on
		// success and on the early skip returns, but not when an exception propagates.
		RestoreTargetVfs restoreVfs = null;
		String displayName = "";
		
		File outfile = null;
		if (PluginUtil.isPluginPath(sd.getFullPath())) {
		    String[] splits = PluginUtil.splitPluginPath(sd.getFullPath());
		    restoreVfs = PluginUtil.queryPluginInterface(splits[0],
		            RestoreTargetVfs.class);
		}
		
		if (restoreVfs == null) { 
	        try {
	            outfile = BackupUtils.getRestoreToFile(sd.asFdata(), options);
	            displayName = outfile.getAbsolutePath();
	            
	        } catch (CreateDirFailedException e) {
	            logger.logError(messages.getString("R_C_Failed_create_dir") +
	            ": "+e.getFailedDir().getAbsolutePath());
	            if (!callback.createDirFail(e.getFailedDir())) throw new InterruptedException();
	            // An entry abandoned because its directory could not be created still counts
	            // toward progress.
	            setValue(getValue() + 1);
	            return;
	        }

	        if (outfile != null) {
	            if (outfile.exists()) {
	                if (!checkOverwrite(outfile, sd)) {
	                    setValue(getValue() + 1);
	                    return;
	                }
	                outfile.delete();
	            }
	        }
		} else {
		    ((Set) toClose).add(restoreVfs);
		    try {
		        displayName = restoreVfs.getDisplayName(sd);
		    } catch (Exception e) {
		        log4j.error(e, e);
		    }
		}

		//if compressed uncompress to where file should go
		if (compressed) {
		    InputStream inputStream=null;
		    try {
			OutputStream outputStream;
			try {
				inputStream = new FileInputStream(infile);
				inputStream = new BufferedInputStream(inputStream);
				inputStream = new DataPackInputStream(inputStream);
				outputStream = null;
			} catch (IOException io) {
			    if (isDebugEnabled) {
			        log4j.debug("IOException", io);
			    }
				// Unless the callback aborts, the temporary file is deleted and the IOException
				// goes to the caller, so a corrupt download is not reused.
				if ((restoreVfs == null) && !callback.createFileFail(outfile)) {
				    throw new InterruptedException();
				}
				infile.delete();
				throw io;
			}

			try {
			    if (restoreVfs != null) {
			        outputStream = new BufferedOutputStream(restoreVfs
                            .getRestoreOutputStream(sd));
			        
			    } else {
			        outputStream = getRestoreOutputStream(outfile, sd);
			    }

			    try {
			        copyStreams(outputStream, inputStream, sd);

			    } catch (IOException io) {
			        if (isDebugEnabled) {
			            log4j.debug("IOException", io);
			        }
			        if ((restoreVfs == null) && (!callback.createFileFail(outfile))) {
			            throw new InterruptedException();
			        }
			        throw io;
			    }

			} catch (IOException io) {
		        if (isDebugEnabled) {
		            log4j.debug("IOException", io);
		        }
				String msg = messages.getString("R_C_Failed_create_file_on_dest");
				msg = msg + ":" + io.getMessage();
				logger.logWarning(msg);
				if ((restoreVfs == null) && !callback.createFileFail(outfile)) {
				    throw new InterruptedException();
				}
				throw io;

			} finally {
			    if (outputStream != null) {
			        try {
			            outputStream.close();
			        } catch (IOException ex) {
			            log4j.error("Error closing destination file.", ex);
			        }
			    }
			}
		    }

			finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();

                    } catch (IOException ex) {
                        log4j.error("Error closing received file.", ex); 
                    }
                }
            }
			// The temporary file is deleted only after a successful unpack, because any exception
			// above leaves the method before this line.
			infile.delete();

		} else {
		    if (restoreVfs != null) {
		        copyFileToVfs(infile, restoreVfs, sd);
		        
		    } else {
                // Renaming is tried only off macOS and without the backup API; in those cases, or
                // when renameTo fails, moveFile does the transfer. On macOS, renameTo is never
                // called.
                if ((OperatingSystem.isMac()) ||
                        useBackupApi || !infile.renameTo(outfile)) {
                    moveFile(infile, outfile, sd);
                }
		    }
		}

		setValue(getValue() + 1);

		// set the last modified time on the file
		if (sd.getLastModifiedTime() > -1) {
		    if (restoreVfs != null) {
    		    try {
    		        restoreVfs.setLastModified(sd, sd.getLastModifiedTime());
    		    } catch (IOException e) {
    	            logger.logWarning(String.format(
    	                    "Failed to set date on plug-in file [%s]: %s",
    	                    sd.getFullPath(), e.getMessage()));
    		    }
		    } else {
		     	outfile.setLastModified(sd.getLastModifiedTime());
		    }
		}
		
        // Ownership and permissions are applied only to plain files and only when the options
        // request it.
        if (restoreVfs == null && options.restorePermissions) {
            // restore ownership and permissions
    		RestoreCommandUtils.restoreMetaInfo(
    		        outfile.getAbsolutePath(), sd, 
    				logger);
        }
			
		logger.logFine(messages.getString("PR_D_Restored_a_file") + " "
		        + displayName);
	}

}
