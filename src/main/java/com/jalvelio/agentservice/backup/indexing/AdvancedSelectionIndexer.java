/*
 * Indexes a backup set's selection tree into a SQLite selection store, and for each volume picks
 * either a change-journal indexer or a full directory scan. indexFromRoot keeps the store in idx.
 * When the journal setting is on, it checks whether the journal is usable by comparing the current
 * set hash with the selection hash stored for this backup set's GUID. A local Collector then walks
 * the tree from the root: volumes go to indexVolume, other file-system nodes get a directory scan,
 * plugin roots fire a plugin add-files event, and all other nodes are expanded recursively.
 * Folder, file and sub-indexer counts all add up in the shared stats.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;
import com.jalvelio.agentframework.index.indexing.PluginIndexingHandle;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.index.shared.IdxItVarBackupset;
import com.jalvelio.agentframework.index.shared.IndexIteratorI;
import com.jalvelio.agentframework.index.shared.NameSpace;
import com.jalvelio.agentframework.index.shared.State;
import com.jalvelio.agentframework.index.shared.StateChangeListener;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.agentframework.os.win32.MountpointIterator;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.ContextEvent;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.PluginProxy;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceExtraDataProvider;
import com.jalvelio.agentservice.changejournal.ntfs.CjTracker;
import com.jalvelio.agentservice.collector.BackupSetHashes;
import com.jalvelio.agentservice.indexdb.sqlite.IndexDatabase;
import com.jalvelio.util.invoke.Invoke;
import com.jalvelio.util.invoke.constructs.Function;
import com.jalvelio.util.invoke.constructs.Predicate;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class AdvancedSelectionIndexer extends AbstractSelectionIndexer implements PluginIndexingHandle {

	public static final String JOURNAL_SYNC_TOKEN_KEY_PREFIX = "JournalSyncToken.";
	/**
	 * Keys look like "JournalSyncToken.<guid>.<volume>", so a set with GUID g on volume v gives
	 * "JournalSyncToken.g.v".
	 */
	public static final String JOURNAL_SYNC_TOKEN_KEY_FORMAT = JOURNAL_SYNC_TOKEN_KEY_PREFIX + "%s.%s"; //Backup set GUID and volume path

	private final BackupSetI backupSet;
	private Sqlite2SelectionIndexingStore idx;
	/**
	 * Read once from the user setting at construction and never changed here.
	 */
	private boolean journalEnabled;
	private final boolean journalSupported;
	private final BackupSetHashes backupSetHashes;
	private final boolean allowProfiled;
	/**
	 * Reset to true on each indexFromRoot while the journal is enabled. It turns false when there
	 * is no previous selection hash or the set hash differs, and false forces a sync scan plus a
	 * full directory scan of every volume.
	 */
	private boolean journalUseable = true;
	
	private final Logger appLogger = Logger.getLogger("NTFS-CHANGE-JOURNAL");
	private final ResourceExtraDataProvider resourceExtraDataProvider;
	
	public AdvancedSelectionIndexer(BackupSetI bs, ResourceExtraDataProvider resourceExtraDataProvider) {

		this.backupSet = bs;
		this.resourceExtraDataProvider = resourceExtraDataProvider;
		// Journal indexing needs both a volume-based OS and Windows.
		this.journalSupported = OperatingSystem.isVolumeBased() && OperatingSystem.isWindows();
		this.journalEnabled = getUserSetting(UserSetting.BACKUP_ENABLE_CHANGEJOURNAL, Boolean.class);
		this.backupSetHashes = new BackupSetHashes(backupSet);
		// Only the default backup set may use profile rules, which gates the three overrides
		// below.
		this.allowProfiled = bs.getId().isDefaultBackupSet();
	}
	
	public BackupSetI getBackupSet() {
		return backupSet;
	}
	
	@Override
	public boolean definedProfileInclusions() {
		return allowProfiled && super.definedProfileInclusions();
	}

	@Override
	public boolean definedProfileDateExclusion() {
		return allowProfiled && super.definedProfileDateExclusion();
	}

	@Override
	public boolean definedProfileFileNameExcludePatterns() {
		return allowProfiled && super.definedProfileFileNameExcludePatterns();
	}

	/**
	 * The path is moved into the plugin's namespace before storing. The returned row id is the
	 * locationId that addPluginFile expects, and idx must already have been set by indexFromRoot.
	 */
	public int addPluginDir(Plugin p, String path, long lastModified, byte[] metaData, byte[] extraData) throws IndexException {
		
		path = PluginUtil.makePluginPath(path, p);
		int lastRowId = idx.addSelectionLocation(path, lastModified, metaData, extraData);
		stats.addFolder();
		return lastRowId;
	}
	
	public void addPluginFile(int locationId, String name, long lastModified, long sizeBytes, byte[] metaData, byte[] extraData) throws IndexException {

		// Every plugin file is recorded as a user, specific include.
		idx.addSelectionResource(locationId, name, lastModified, sizeBytes, InclusionAuthority.USER, InclusionMethod.SPECIFIC_INCLUDE, metaData, extraData);
		stats.addFile(sizeBytes);
	}

	@Override
	protected void indexFromRoot(Sqlite2SelectionIndexingStore model) throws IndexException {

		// Stored so that the plugin callbacks and indexVolume write to the same store.
		this.idx = model;
		if(journalEnabled) {
		
			this.journalUseable = true;
			logger.logInfo($L("C_J_Change_journal_backup_is_enabled"));
			String setHash = backupSetHashes.getSetHash(true);
			IdxItVarBackupset bsData = null;
			IndexIteratorI<IdxItVarBackupset> it = idx.getBackupSetRows();
			try {
				// Takes the first row whose GUID matches this set, and the finally block closes
				// the iterator even if the lookup throws.
				for(IdxItVarBackupset bs : Shortcuts.$$(it)) {
					if(bs.getGuid().equals(backupSet.getGUID().toString())) {
						bsData = bs;
						break;
					}
				}
			} finally {
				it.close();
			}

			String selHash;
			// selHash is assigned only when bsData is non-null, because of short-circuit
			// evaluation.
			if(bsData == null || (selHash = bsData.getSelectionHash()) == null) {
				logInfo($L("C_J_Not_Usable_No_previous_backup_set"));
				journalUseable = false;
			} else if(!setHash.equals(selHash)) {
				logInfo($L("C_J_Not_Usable_Backup_Set_Changed"));
				journalUseable = false;
			}

			final String activeGuid = backupSet.getGUID().toString();
			// Registered whether or not the journal is usable. With active GUID A,
			// "JournalSyncToken.B.c:\" is copied, while "JournalSyncToken.A.c:\" and keys without
			// the prefix are not.
			idx.addBackupPropertyCopyCondition(new Predicate<String>() {

				public Boolean transform(String propertyKey) {

					//We need to copy every journal sync token except for the one in the current backup set
					return propertyKey.startsWith(JOURNAL_SYNC_TOKEN_KEY_PREFIX) && 
							!propertyKey.startsWith(JOURNAL_SYNC_TOKEN_KEY_PREFIX + activeGuid);
				}
				
			});
		}

		try {
			// A local class so that collect can call itself for child nodes.
			class Collector {

				public void collect(SelectionNode node) throws InterruptedException {

					// An IndexException on one node is only logged, and the walk goes on with its
					// siblings.
					if(node instanceof FileSystemNode) {
						try {
							FileSystemNode fsNode = (FileSystemNode)node;
							if(fsNode.isVolume()) {
								indexVolume(fsNode);
							} else {
								indexFileSystemNode(fsNode);
							}
						} catch(IndexException e) {
							logger.logError($L("A_I_Error_Indexing_Node", node.getName(), e.getMessage()));
						}
					} else if(node instanceof PluginRootNode) {
						Plugin plugin = ((PluginProxy)node).getPlugin();
						try {
							indexPluginResources(node, plugin);
						} catch(IndexException e) {
							logger.logError($L("A_I_Error_Indexing_Plugin", plugin.getName(), e.getMessage()));
						}
					} else {
						// Other nodes load their children with a no-op callback and are walked
						// recursively, and a null list means a leaf.
						node.scanChildren(NodeChildFilter.ALL, Invoke.<SelectionNode>getNOP());
						Collection<SelectionNode> children = node.getChildrenList();
						if(children != null) {
							for(SelectionNode child : children) {
								collect(child);
							}
						}
					}
				}
			};
			new Collector().collect(backupSet.getRootNode());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IndexException e) {
			throw e;
		} catch (Exception e) {
			throw new IndexException("Could not index backup set " + backupSet.getName(), e);
		} 
	}
	
	private void indexPluginResources(SelectionNode pluginRootNode, Plugin p) throws InterruptedException, IndexException {
		
		delayAndCheckForInterrupt();
		
		RunContextI context = Manager.getInstance().getContext();
		if(pluginRootNode instanceof PluginRootNode) {
			// Passes this indexer as the event source along with the backup set and the plugin's
			// original node.
			context.firePluginAddFilesEvent(new ContextEvent(this, 2, backupSet, pluginRootNode), ((PluginRootNode)pluginRootNode).getOriginalPluginNode());
		} else {
			logger.logError($L("A_I_Error_Plugin_Wrong_node_type", p.getName()));
		}
	}

	private void indexVolume(final FileSystemNode node) throws InterruptedException, IndexException {

		logInfo($L("C_J_Indexing_Volume_XX", node.getName()));
		// Without both OS support and the setting, the volume gets a plain directory scan.
		if(journalSupported && journalEnabled) {
			
			if(journalUseable) {
				logInfo($L("C_J_Doing_change_journal_backup_XX", node.getName()));
				logInfo($L("C_J_Scanning_for_mount_points"));
				try {
					// If the volume has any mount point, the first one found causes a full
					// directory scan and a return. With no mount points the loop body never runs
					// and the journal path goes on.
					for(String mountPoint : Itq.from(new MountpointIterator(node.getName()))) {
						logger.logInfo($L("C_J_Mount_point_found", mountPoint));
						logger.logInfo($L("C_J_Mount_points_not_supported_with_journal"));
						indexFileSystemNode(node);
						return;
					}
				} catch (InterruptedIOException ex) {
					// Turned into an InterruptedException with the cause attached, so the
					// Collector's interrupt handler ends the walk.
					InterruptedException e = new InterruptedException("Indexing interrupted.");
					e.initCause(ex);						
					throw e;
				} catch (IOException e) {
					logInfo($L("C_J_Mount_point_Scan_error"));
					indexFileSystemNode(node);
					return;
				}
			}

			appLogger.info("Preparing Journal Tracker");
			// Tracker state is kept per backup set GUID under the journal state directory.
			File stateDir = new File(Files.getFile(AppFile.JOURNAL_STATE_DIR), backupSet.getGUID().toString());
			final CjTracker cjTracker = new CjTracker(node.getName(), stateDir);
			
			boolean journalNeedsSync = false;
			appLogger.info("Verifying sync token");
			// The volume path is lowercased, so differences in drive-letter case map to the same
			// key.
			final String syncTokenPropertyName = String.format(JOURNAL_SYNC_TOKEN_KEY_FORMAT, idx.getActiveBackupSet().getGUID().toString(), cjTracker.getVolumePath().toLowerCase());
			if(journalUseable) {
				
				String oldSyncToken = ((IndexDatabase)idx).getBackupProperty(syncTokenPropertyName, NameSpace.DEFAULT);
				String newSyncToken = cjTracker.getSyncToken();
				try {
					// Old null and new non-null means sync, and both null means no sync. Old
					// non-null with a different non-null new token means sync unless the marker
					// file exists, and old non-null with new null means no sync.
					if(oldSyncToken == null) {
						
						if(newSyncToken != null) { //If there is no old token, this means the current record does not have a field set for this drive.
							logInfo($L("C_J_Sync_token_No_previous"));
							journalNeedsSync = true;
						} //Otherwise newSyncToken == null indicates that we have no data from the driver, meaning that the driver/filesystem doesn't support a cj. 
					} else if(!oldSyncToken.equals(newSyncToken) && newSyncToken != null) {
						
						//Only indicate a token mismatch if newSyncToken is not null. A situation where oldSyncToken != null and newSyncToken == null
						//indicates that the filesystem doesn't have a change journal, meaning cjTracker will simple stay in a pass-through mode and do a directory scan.
						logInfo($L("C_J_Sync_token_mismatch"));
						// If this file exists in the install directory, the journal path is kept
						// despite the mismatch.
						if(new File(Files.getInstallDir(), "ignore-sync-mismatch.txt").exists()) {
							journalNeedsSync = false;
							logInfo("Ignoring token mismatch for test purposes");
						} else {
							journalNeedsSync = true;
						}
					}
				} catch(Exception e) {
					logWarning($L("C_J_Sync_token_load_error") + ": " + e.getMessage());
					journalNeedsSync = true;
				}
			} else {
				// An unusable journal always forces a sync.
				journalNeedsSync = true;
			}
			
			if(journalNeedsSync) {
				try {
					appLogger.info("Performing Sync Scan");
					// A sync-scan failure is only logged, and the full directory scan below still
					// runs.
					cjTracker.syncScan(logger);
				} catch(Exception e) {
					logger.logWarning($L("C_J_Sync_token_sync_scan_error") + ": " + e.getMessage());
				}
			}

			if(!journalNeedsSync) {
				appLogger.info("Preparing Journal Indexer");
				// The factory builds a fresh DirScanIndexer on each invoke for the journal indexer
				// to use.
				ChangeJournalVolumeIndexer cjVolIdxer = new ChangeJournalVolumeIndexer(this, cjTracker, logger, new Function<SubSelectionIndexer>() {
					@Override public SubSelectionIndexer invoke() {
						return new DirScanIndexer(AdvancedSelectionIndexer.this, logger, resourceExtraDataProvider);
					}
				}, resourceExtraDataProvider);
				indexFromNode(node, cjVolIdxer);
			}

			((IndexDatabase)idx).addStateChangeListener(new StateChangeListener() {
				
				public void onStateChange(IndexModel context, State state) {
					
					// Acts only on STATE2. The token is written only after the tracker state
					// flushes without error, and a flush failure returns before any write.
					if(state != State.STATE2) return;
					try {
						cjTracker.flush();
					} catch(InterruptedIOException ex) {
						Thread.currentThread().interrupt();
						return;
					} catch(IOException e) {
						logger.logWarning($L("C_J_Error_saving_tracker_state", cjTracker.getVolumePath()));
						return;
					}

					try {
						// Written into the NEW namespace, while the lookup above reads DEFAULT.
						context.setBackupProperty(syncTokenPropertyName, cjTracker.getSyncToken(), NameSpace.NEW);
					} catch(Exception e) {
						logger.logWarning($L("C_J_Error_saving_sync_token_XX", cjTracker.getVolumePath()));
					}
				}
			});
			// After a sync scan the whole volume is indexed by directory scan instead of the
			// journal.
			if(journalNeedsSync) {
				indexFileSystemNode(node);
			}
		} else {
			indexFileSystemNode(node);
		}
	}

	private void indexFileSystemNode(FileSystemNode node) throws InterruptedException, IndexException {
		
		logInfo($L("C_J_Doing_dir_scan_for_XX", node.getFile().getAbsolutePath()));
		// Each call uses a new DirScanIndexer sharing this indexer's logger and extra-data
		// provider.
		indexFromNode(node, new DirScanIndexer(this, logger, resourceExtraDataProvider));
	}

	private void indexFromNode(SelectionNode node, SubSelectionIndexer indexer) throws IndexException, InterruptedException {
		
		// The sub-indexer's counts are merged into the shared stats.
		SelectionStats s = indexer.indexFromNode(idx, node, callback);
		stats.add(s);
	}
}
