package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerProgressCallbackI;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.agentframework.logging.Log4JLogger;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceExtraDataProvider;
import com.jalvelio.agentservice.collector.SelectionNodeIterationContext;
import com.jalvelio.agentservice.selections.NodeQuery;
import com.jalvelio.agentservice.selections.SelectionSearchTree;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.OutParam;
import com.jalvelio.util.invoke.constructs.OutParamI;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.CloseIterator;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.mutable.MutableBoolean;

// Handles indexing by recursive dir scan per directory.
public class DirScanIndexer implements SubSelectionIndexer {

	private final Logger logger;
	private final org.apache.log4j.Logger log;

	private final SelectionStats stats = new SelectionStats();

	private Sqlite2SelectionIndexingStore indexModel = null;
	private SelectionIndexerProgressCallbackI progressCallback;
	private final ProfiledSelectionHelper profiledSelectionHelper;

	private final SelectionIndexerContext context;

	private boolean definedProfileInclusions;
	private boolean definedProfileDateExclusion;
	private boolean definedProfileFileNameExcludePatterns;
	private boolean definedLocalDateExclusion;
	private boolean definedLocalDirNameExcludes;
	private boolean definedLocalFileNameExcludePatterns;
	private final boolean otherSelections;

	private SelectionSearchTree selectionSearchTree;

	private final ResourceExtraDataProvider resourceExtraDataProvider;

	public DirScanIndexer(final SelectionIndexerContext context, Logger logger,
			final ResourceExtraDataProvider resourceExtraDataProvider) {
		if (context == null)
			throw new ArgumentNullException("context");
		if (resourceExtraDataProvider == null)
			throw new ArgumentNullException("resourceExtraDataProvider");
		this.context = context;
		this.resourceExtraDataProvider = resourceExtraDataProvider;

		if (logger == null)
			this.logger = new Log4JLogger(org.apache.log4j.Logger.getLogger(getClass()));
		else
			this.logger = logger;
		log = org.apache.log4j.Logger.getLogger(getClass());

		// These are read once, here; later changes to what the context defines are not seen by
		// this instance.
		definedProfileInclusions = context.definedProfileInclusions();
		definedProfileDateExclusion = context.definedProfileDateExclusion();
		definedProfileFileNameExcludePatterns = context.definedProfileFileNameExcludePatterns();
		definedLocalDateExclusion = context.definedLocalDateExclusion();
		definedLocalDirNameExcludes = context.definedLocalDirNameExcludes();
		definedLocalFileNameExcludePatterns = context.definedLocalFileNameExcludePatterns();

		profiledSelectionHelper = new ProfiledSelectionHelper(context);

		// True when any profile or local rule is defined; only when this is false may a
		// user-included subtree skip the per-file checks.
		otherSelections = definedProfileInclusions
				|| definedProfileDateExclusion
				|| definedProfileFileNameExcludePatterns
				|| definedLocalDateExclusion
				|| definedLocalDirNameExcludes || definedLocalFileNameExcludePatterns;
	}

	@Override
	public SelectionStats indexFromNode(final Sqlite2SelectionIndexingStore model, final SelectionNode node,
			final SelectionIndexerProgressCallbackI callback) throws InterruptedException, IndexException {
		if (node == null)
			throw new ArgumentNullException("node");
		if (!(node instanceof FileSystemNode))
			throw new IllegalArgumentException("node must be an instance of " + FileSystemNode.class.getName());
		selectionSearchTree = new SelectionSearchTree(node.getName());
		indexModel = model;
		progressCallback = callback;
		// The same stats instance is reset and returned on every call, so a result from an earlier
		// call changes when this method runs again.
		stats.reset();
		// The volume is keyed by the first character of the node name, so the name must not be
		// empty.
		indexModel.setActiveVolumeId(indexModel.volume2VolumeId(node.getName().substring(0, 1)));

		// collect the includes passed down from the ancestor nodes before
		// deciding how to scan the subtree
		FileSystemNode fsNode = (FileSystemNode) node;
		logger.logInfo(Shortcuts.$L("C_J_Doing_dir_scan_for_XX", fsNode.getFile().getAbsolutePath()));
		// For a path that is not a displayable drive nothing is indexed, and the stats just reset
		// are returned.
		if (FileUtils.isDisplayableDrive(fsNode.getFile().getAbsolutePath())) {
			// Ancestors are pushed leaf-first and popped root-first, so that flags are accumulated
			// from the top of the tree down, as a real descent would produce them.
			Stack<SelectionNode> parentPath = new Stack<>();
			SelectionNode n = fsNode.getParent();
			while (n != null) {
				parentPath.push(n);
				n = n.getParent();
			}
			// select returns the builder to continue with, so the result is stored back into the
			// holder; collectFlags receives the holder so it can replace the builder too.
			OutParamI<FlagSetBuilder> fsBuilder = new OutParam<>();
			fsBuilder.set(new FlagSetBuilder());
			while (!parentPath.empty()) {
				n = parentPath.pop();
				if (n instanceof FileSystemNode) {
					// collect flags for current selection node
					collectFlags((FileSystemNode) n, fsBuilder);
				} else {
					if (SelectionUtils.isMarkedInluded(n)) {
						fsBuilder.set(fsBuilder.get().select(32, 1));
					}
					if (SelectionUtils.hasAtLeastOneIncludeFilter(n)) {
						fsBuilder.set(fsBuilder.get().select(32, 4));
					}
				}
			}

			boolean isUserIncluded = !context.isUserExcluded(node, true)
					&& (context.isUserIncluded(node, true) || fsBuilder.get().includedByUser());
			// The all-inclusive indexer is used only when nothing else can remove or add files: no
			// profile or local rule of any kind is defined, the node is user included, and no
			// exclusion lies in its tree segment. Its stats are merged into this indexer's stats.
			if (!otherSelections && isUserIncluded && !SelectionUtils.hasExclusionInTreeSegment(fsNode)) {
				AllInclusiveDirScanIndexer allInclusiveIdxr = new AllInclusiveDirScanIndexer(InclusionAuthority.USER,
						resourceExtraDataProvider);
				this.stats.add(allInclusiveIdxr.indexFromNode(model, fsNode, callback));
			} else {
				indexRecursively(fsNode, fsBuilder.get());
			}
		}
		return this.stats;
	}

	/**
	 * Determines flags for the given node and sets them in the given flag set
	 * context. Replicates the selection algorithms to set flags from the roots
	 * down, such that flags for an entire tree can be known without scanning the
	 * disk. This is used to establish the variables needed to skip and prune
	 * subtrees that have no chance of including resources.
	 *
	 * @param folderNode the folder node whose flags need to be evaluated
	 * @param parentFlags the parent node flags; destructively modified to correspond to the 
	 *                    folder covered by this node, such that the same set can simply be
	 *                    carried forward recursively
	 */
	private void collectFlags(final FileSystemNode folderNode, final OutParamI<FlagSetBuilder> parentFlags) {
		File nodeFileObj = folderNode.getFile();
		String nodeAbsPath = nodeFileObj.getAbsolutePath();

		// skip excluded subtrees
		if (context.isProfileExcludedDir(nodeAbsPath))
			return;

		boolean isProfilingIncluded = false;
		boolean hasProfileIncludeFilter = false;
		boolean profIncludedInPath = false;

		if (definedProfileInclusions) {
			isProfilingIncluded = parentFlags.get().includedByProfiling() || context.isProfileIncludedDir(nodeAbsPath);
			if (isProfilingIncluded)
				parentFlags.set(parentFlags.get().select(16, 1));
			// check for profiling filters -- no way to know filename match without walking
			// the directory, but if the algorithm starts matching filters we can simply
			// look at the flags to know that we shouldn't skip this subtree so the
			// children will be scanned normally
			Filter[] profiledFilters = context.getProfileFilters(nodeFileObj);
			if (profiledFilters != null) {
				// An empty filter array is treated the same as having no filter.
				if (profiledFilters.length == 0)
					profiledFilters = null;
			}
			hasProfileIncludeFilter = parentFlags.get().includedByProfilingFilter() || (profiledFilters != null);
			if (hasProfileIncludeFilter)
				parentFlags.set(parentFlags.get().select(16, 4));

			profIncludedInPath = context.isPartOfProfileIncludedPath(nodeAbsPath);
		}

		// Local exclusions prune a folder only when nothing from profiling can reach into it.
		if (!isProfilingIncluded && !hasProfileIncludeFilter && !profIncludedInPath) {
			// skip locally excluded subtrees
			if (context.isUserExcluded(folderNode, true)) {
				return; // not included; no filters to deal with
			} else if (definedLocalDirNameExcludes) {
				if (context.isRelativeExcludedDir(nodeFileObj.getName())) {
					// filters local dir exclusions
					return; // not included; no filters to deal with
				}
			}

			// skip specifically excluded subtrees
			if (context.isSpecificExcludedDir(nodeFileObj)) {
				return; // not included; no filters to deal with
			}
		}

		// no sane way to skip user excluded subtrees since a filter could
		// match a sub-path and increase the subtree depth...
		// "include" c:\top_*\*_2 but "exclude" c:\top_1
		// user inclusion is simple, though -- we can use the flag setter
		boolean isUserIncluded = !context.isUserExcluded(folderNode, true)
				&& (context.isUserIncluded(folderNode, true) || parentFlags.get().includedByUser());
		if (isUserIncluded)
			parentFlags.set(parentFlags.get().select(32, 1));
	}

	/**
	 * Does the indexing of the given folder.
	 *
	 * @param folderNode the node whose children need to be indexed
	 * @param parentFlags defined node flags from the parent node
	 */
	private void indexRecursively(final FileSystemNode folderNode, final FlagSetBuilder parentFlags)
			throws InterruptedException, IndexException {
		context.delayAndCheckForInterrupt();

		// Thread.interrupted() also clears the thread's interrupt status, so the interruption is
		// reported once, as this exception.
		if (Thread.interrupted()) {
			String msg = Shortcuts.$L("F_C_File_selection_interrupted");
			throw new InterruptedException(msg);
		}

		// passes parent user-selection status
		boolean isUserIncluded = !context.isUserExcluded(folderNode, true)
				&& (context.isUserIncluded(folderNode, true) || parentFlags.includedByUser());

		File nodeFileObj = folderNode.getFile();
		String nodeAbsPath = nodeFileObj.getAbsolutePath();
		int indexedCountBefore = stats.total();
		if (progressCallback != null) {
			progressCallback.currentDir(nodeFileObj);
			progressCallback.currentFileCount(stats.getFileCount());
		}

		// short-circuit on profile excluded directories
		if (definedProfileFileNameExcludePatterns) {
			if (context.isProfileExcludedDir(nodeAbsPath))
				return;
		}

		// parentFlags is shared by every sibling of this folder, so work on a copy and pass only
		// this folder's flags on to its children.
		FlagSetBuilder flags = parentFlags.clone();

		// These are mutable holders so the references stay effectively final for the anonymous
		// classes below.
		MutableBoolean isProfilingIncluded = new MutableBoolean(false);
		MutableBoolean hasProfileIncludeFilter = new MutableBoolean(false);
		boolean profIncludedInPath = false;

		Filter[] profileFilters = null;

		if (definedProfileInclusions) {
			// consider parent flags
			isProfilingIncluded.setValue(
					parentFlags.includedByProfiling() || context.isProfileIncludedDir(nodeAbsPath));

			if (isProfilingIncluded.booleanValue()) {
				// separating out these bits allows this instance itself to
				// also be included by a non-inherited user selection
				flags = flags.select(16, 1);
			}
			profileFilters = context.getProfileFilters(nodeFileObj);
			if (profileFilters != null) {
				if (profileFilters.length == 0)
					profileFilters = null; // null out empty set
			}
			hasProfileIncludeFilter.setValue(parentFlags.includedByProfilingFilter() || (profileFilters != null));

			if (hasProfileIncludeFilter.booleanValue()) {
				flags = flags.select(16, 4);
			}
			profIncludedInPath = context.isPartOfProfileIncludedPath(nodeAbsPath);
		}
		final Filter[] profiledFilters = profileFilters;

		if (!isProfilingIncluded.booleanValue() && !hasProfileIncludeFilter.booleanValue() && !profIncludedInPath) {
			// skip locally excluded subtrees
			if (context.isUserExcluded(folderNode, true)) {
				return; // not included
			} else if (context.isRelativeExcludedDir(nodeFileObj.getName())) {
				return; // not included
			}
		}

		// adds the folder to the index lazily, the first time it is needed
		final class DirId {
			/**
			 * -1 means the folder has not been added to the index yet.
			 */
			private int dir_id = -1;

			public int addToIndexIfNotThere() throws IndexException, InterruptedException {
				if (dir_id == -1) {
					String path = nodeFileObj.getAbsolutePath();
					if (log.isDebugEnabled()) {
						log.debug("Adding folder " + path);
					}
					byte[] extra = resourceExtraDataProvider.getExtraDataForDirectory(path);
					dir_id = indexModel.addSelectionLocation(path, nodeFileObj.lastModified(), null, extra);
					stats.addFolder();
				}
				return dir_id;
			}
		}

		DirId dirIdAccessor = new DirId();

		boolean isUI = !context.isUserExcluded(folderNode, true)
				&& (context.isUserIncluded(folderNode, true) || parentFlags.includedByUser());
		if (isUI) {
			flags = flags.select(32, 1);
		}

		SelectionRule[] userFilters = context.getUserFilters(folderNode);

		boolean hasUserIncludeFilter = hasIncludeFilter(userFilters);
		boolean hasUserExcludeFilter = hasExcludeFilter(userFilters);

		// neither profile nor user included: only the children that are
		// specifically included or matched by a filter get indexed
		if (!isProfilingIncluded.booleanValue() && !isUserIncluded)
		{
			// generic scan algorithm -- iterate and pick out subdirs and matching
			// file children
			final boolean profFilter = hasProfileIncludeFilter.booleanValue();
			final FlagSetBuilder dirFlags = flags;
			Operation<InclusionCandidate<FileSystemNode>> indexAndCollectDirsOperation =
				new Operation<InclusionCandidate<FileSystemNode>>() {
				public void perform(InclusionCandidate<FileSystemNode> childNode) {
					try {
						context.delayAndCheckForInterrupt();
						FileSystemNode node = childNode.getCandidate();
						File f = node.getFile();
	
						if (f.isDirectory()) {
							FileSystemNode dir = childNode.getCandidate();
							indexRecursively(dir, dirFlags);
						} else if (f.exists()) {
							// profile inclusions override user exclusions
							if (!profFilter && !context.isProfileIncludedFile(f.getAbsolutePath())) {
								if (context.isUserExcluded(node, true))
									return;
	
								// single userpath and filter match pass
								if (hasUserExcludeFilter && excluded(apply(userFilters, node)))
									return;
							}
	
							indexEligibleFile(
								new InclusionCandidate<File>(f, childNode.getAuthority(), childNode.getInclusionmethod()),
								dirIdAccessor.addToIndexIfNotThere(),
								isProfilingIncluded.booleanValue(),
								isUserIncluded);
						} else {
							// file vanished since the scan
							if (logger != null)
								logger.logWarning(
										Shortcuts.$L("F_C_Missing_file") + " " + f.getAbsolutePath());
						}
					}
					catch(InterruptedException ex)
					{
						// Operation.perform cannot throw checked exceptions, so they travel
						// wrapped through the Itq pipeline and are unwrapped again by the catch
						// blocks after the iteration.
						throw new RuntimeInterruptedException(ex);
					}
					catch(IndexException ex)
					{
						throw new RuntimeIndexException(ex);
					}
				}
			};

			try
			{
				// With any filter in play the real folder contents must be listed, since a filter
				// may match any file. Otherwise only the known child nodes that carry a persistent
				// inclusion can qualify, and no disk listing is needed.
				if(hasProfileIncludeFilter.booleanValue() || hasUserIncludeFilter || profIncludedInPath)
				{
					Transform<FileSystemNode, InclusionCandidate<FileSystemNode>> transform =
						new Transform<FileSystemNode, InclusionCandidate<FileSystemNode>>() {
						public InclusionCandidate<FileSystemNode> transform(FileSystemNode input) {
							File f = input.getFile();
							String path = f.getAbsolutePath();
							// Checks run in order and the first match sets the authority and
							// method: profile specific, user specific, profile filter, user
							// filter. Directories always pass with no authority and are judged in
							// the recursive call.
							if (f.isDirectory()) return new InclusionCandidate<FileSystemNode>(input, null, null);
							if (context.isProfileIncludedFile(path)) return new InclusionCandidate<FileSystemNode>(input, InclusionAuthority.PROFILING, InclusionMethod.SPECIFIC_INCLUDE);
							if (context.isUserIncluded(input, true)) return new InclusionCandidate<FileSystemNode>(input, InclusionAuthority.USER, InclusionMethod.SPECIFIC_INCLUDE);
							if (profFilter && profiledSelectionHelper.isProfileFilterIncluded(profiledFilters, input.getName())) return new InclusionCandidate<FileSystemNode>(input, InclusionAuthority.PROFILING, InclusionMethod.FILTER_MATCH);
							if (hasUserIncludeFilter && included(apply(userFilters, input))) return new InclusionCandidate<FileSystemNode>(input, InclusionAuthority.USER, InclusionMethod.FILTER_MATCH);
							return null;
						}
					};
	
					SelectionNodeIterationContext.getFileAndFolderNodes(folderNode, new Operation<FileSystemNode>() {
						public void perform(FileSystemNode input) {
							Itq.from(input)
								.select(transform)
								.whereNotNull() //filters nulls immediately
								.perform(indexAndCollectDirsOperation);
						}
					});
				}
				else
				{
					// no filters: only the persistent inclusions of the known child nodes apply
					Transform<FileSystemNode, InclusionCandidate<FileSystemNode>> transform =
						new Transform<FileSystemNode, InclusionCandidate<FileSystemNode>>() {
						public InclusionCandidate<FileSystemNode> transform(FileSystemNode input) {
							if (input.getFile().isDirectory()) return new InclusionCandidate<FileSystemNode>(input, null, null);
							SelectionFlagSet sfs = input.getSelectionFlagSets();
							if (sfs != null) {
								Set<NodeFlag> sel = sfs.getNodeFlags();
								// A persistent inclusion counts as a profiling inclusion when the
								// node is also flagged PROFILED, and as a user inclusion
								// otherwise.
								if (sel != null && sel.contains(NodeFlag.PERSISTENT) && sel.contains(NodeFlag.INCLUDED))
									return new InclusionCandidate<FileSystemNode>(input,
											sel.contains(NodeFlag.PROFILED) ? InclusionAuthority.PROFILING : InclusionAuthority.USER,
											InclusionMethod.SPECIFIC_INCLUDE);
							}
							return null;
						}
					};
	
					Itq.from(folderNode.getChildrenList())
						.cast(FileSystemNode.class)
						.select(transform)
						.whereNotNull() //filters nulls immediately
						.perform(indexAndCollectDirsOperation);
				}
			}
			catch(RuntimeInterruptedException ex)
			{
				throw ex.getInnerException();
			}
			catch(RuntimeIndexException ex)
			{
				throw ex.getInnerException();
			}

			// Children recurse before this point and add to the same stats, so a folder whose own
			// files were all skipped is still recorded when anything beneath it was indexed. It is
			// then added after its descendants' entries.
			if (stats.total() > indexedCountBefore) {
				dirIdAccessor.addToIndexIfNotThere();
			}
			return;
		}

		// only reached if profile included (including inherited) or user included

		if(context.isSpecificExcludedDir(nodeFileObj))
			return;

		if(isProfilingIncluded.booleanValue())
		{
			// index every file of the folder as profile included
			Operation<File> operation = new Operation<File>() {
				public void perform(File input) {
					try {
						String name;
						context.delayAndCheckForInterrupt();

						name = input.getAbsolutePath();
						indexEligibleFile(new File(name), dirIdAccessor.addToIndexIfNotThere(), true, isUserIncluded, new InclusionTrace(true));
					} catch (InterruptedException ex) {
						throw new RuntimeInterruptedException(ex);
					} catch (IndexException ex) {
						throw new RuntimeIndexException(ex);
					}
				}
			};

			try {
				SelectionNodeIterationContext.getFiles(folderNode, false, false, operation);
			} catch (RuntimeInterruptedException ex) {
				throw ex.getInnerException();
			} catch (RuntimeIndexException ex) {
				throw ex.getInnerException();
			}
		}
		else
		{
			// add to folder index before indexing the files
			dirIdAccessor.addToIndexIfNotThere();

			// walk the directory rather than listing all files for indexing
			CloseIterator<FileInfo> it = null;
			try {
				it = DirIteratorFactory.create(folderNode.getFile().getAbsolutePath());
				for (FileInfo f : Shortcuts.$$(it)) {
					if(!f.isDirectory()) {
						NodeQuery q = selectionSearchTree.node(f.getPath());
			
						if(!q.userFullPathExcluded() && !q.matchUserExclusionPattern()) {
							indexEligibleFile(
								new InclusionCandidate<File>(f.getFile(), InclusionAuthority.USER, InclusionMethod.SPECIFIC_INCLUDE),
								dirIdAccessor.dir_id,
								false, // no profile selection
								true);
						}
					}		
				}
			}
			catch (InterruptedIOException ex)
			{
				InterruptedException interruptedException = new InterruptedException("... interrupted.");
				interruptedException.initCause(ex);
				throw interruptedException;
			}
			catch (IOException ex) {} // consume
			finally
			{
				if (it != null) it.close();		
			}
		}

		// Subfolders are found by a second walk, separate from the file pass above, so that each
		// branch can index files in its own way.
		CloseIterator<FileInfo> it = null;

		// scan for subfolders and recurse into them
		BackupSetI backupset = context.getBackupSet();
		try {
			it = DirIteratorFactory.create(nodeAbsPath);

			while (it.hasNext()) {
				FileInfo f = it.next();
				if (f.isDirectory()) {
					try {
						// skip folders excluded by the user
						if (!isProfilingIncluded.booleanValue() && selectionSearchTree.node(f.getPath()).userFullPathExcluded())
							continue;
						SelectionNode child = backupset.findFileSystemSelectionNode(f.getPath(), true, false);
						indexRecursively((FileSystemNode) child, flags);
					} catch (InterruptedException | IndexException e) {
						throw e;
					} catch (Exception e) {
						logger.logWarning("Error scanning directory: " + f.getPath());
					}
				}
			}
		} catch (InterruptedException | IndexException ex) {
			throw ex;
		} catch (InterruptedIOException ex) {
			InterruptedException interruptedException = new InterruptedException("Scan interrupted.");
			interruptedException.initCause(ex);
			throw interruptedException;
		} catch (IOException ex) {
			// ignored
		} catch (Exception ex) {
			// log and go on rather than aborting the whole scan
			logger.logWarning("Error scanning path: " + nodeAbsPath);
		} finally {
			if (it != null)
				it.close();
		}

	} // end indexRecursively

	protected void indexEligibleFile(InclusionCandidate<File> candidateFile, int dir_id, boolean parentProfileIncluded,
			boolean parentUserIncluded)
			throws IndexException, InterruptedException {
		File f = candidateFile.getCandidate();
		if (f.isDirectory()) {
			// Only files may be passed here; a directory is a caller error.
			throw new IndexException("Expected file, not directory");
		} else {
			String filePath = f.getAbsolutePath();
			// fast exclude pattern comparison
			if (definedProfileFileNameExcludePatterns) {
				if (context.isProfileExcludedFile(filePath)) {
					return;
				}
			}

			// distinguishes user exclusion from profile inclusion
			boolean profiledIncluded = parentProfileIncluded
					|| context.isProfileIncludedFile(filePath);

			// specific exclusion overrides everything except the profile
			// exclusions, which are already done
			if (context.isSpecificExcludedFile(f))
				return;

			// Global, relative and local date exclusions apply only to files that profiling does
			// not include.
			if (!profiledIncluded) {
				// check fast fail global excl names
				if (context.matchProfileGlobalExclusion(f))
					return;

				// check slow global exclusions
				if (definedLocalFileNameExcludePatterns) {
					if (context.matchGlobalExclusion(f))
						return; // exclude if applicable
				}

				if (context.isRelativeExcludedFile(f.getName()))
					return;
			}

			long lastModified = f.lastModified();
			// File.lastModified returns 0 when the time cannot be read. Such files skip every date
			// exclusion and are still indexed with 0.
			if (lastModified == 0) {
				MessageFormat mf = new MessageFormat(
						Shortcuts.$L("F_C_File_data_zero_detected_TEMPLATE"));
				String msg = mf.format(new Object[] { f.getAbsolutePath() });
				logger.prlogWarn(msg);
				// log but still include the file
				logger.logWarning(msg);
			} else {
				// Profile date exclusions apply even to profile-included files.
				if (definedProfileDateExclusion) {
					if (context.isDateProfileExcluded(lastModified))
						return;
				}
				if (!profiledIncluded && definedLocalDateExclusion) {
					if (context.isDateLocalExcluded(lastModified))
						return;
				}
			}

			long length = f.length();
			byte[] extraData = resourceExtraDataProvider.getExtraDataForFile(f.getAbsolutePath(), length);

			indexModel.addSelectionResource(dir_id, f.getName(), lastModified, length,
					candidateFile.getAuthority(), candidateFile.getInclusionmethod(), null, extraData);

			stats.addFile(length);
		}
	}

	private void indexEligibleFile(File file, int dir_id, boolean parentProfileIncluded, boolean userProfileIncluded,
			InclusionTrace traceStats) throws IndexException, InterruptedException {
		indexEligibleFile(new InclusionCandidate<File>(file, traceStats.authority, traceStats.method), dir_id, parentProfileIncluded, userProfileIncluded);
	}

	private boolean hasIncludeFilter(SelectionRule[] rules) {
		if (rules == null || rules.length == 0)
			return false;
		Set<NodeFlag> rflags;
		for (SelectionRule rule : rules) {
			rflags = rule.getSelectionFlags();
			if (rflags != null)
				if (rflags.contains(NodeFlag.INCLUDED) && !rflags.contains(NodeFlag.ADMINISTRATOR))
					return true; // administrator rules don't count
		}
		return false;
	}

	private boolean hasExcludeFilter(SelectionRule[] rules) {
		if (rules == null || rules.length == 0)
			return false;
		Set<NodeFlag> rflags;
		for (SelectionRule rule : rules) {
			rflags = rule.getSelectionFlags();
			if (rflags != null)
				if (rflags.contains(NodeFlag.EXCLUDED))
					return true;
		}
		return false;
	}

	/**
	 * Returns the first non-null rule result, or null when there are no rules or none matches.
	 */
	private Set<NodeFlag> apply(SelectionRule[] rules, SelectionNode node) {
		if (rules == null || rules.length == 0)
			return null;
		Set<NodeFlag> result;
		for (SelectionRule rule : rules) {
			result = rule.apply(node);
			if (result != null)
				return result; // first matching rule wins
		}
		return null;
	}

	private boolean excluded(Set<NodeFlag> selection) {
		return selection != null && selection.contains(NodeFlag.EXCLUDED);
	}

	private boolean included(Set<NodeFlag> selection) {
		return selection != null && selection.contains(NodeFlag.INCLUDED);
	}

}
