/*
 * Builds the selection index for one backup in a SQLite-backed store and answers the inclusion and
 * exclusion questions that subclasses ask while they walk the file tree. buildSelectionIndex loads
 * the forced exclusions and takes the local exclusion date from the filter manager. It then resets
 * the store and, inside one transaction, hands traversal to indexFromRoot, runs the operations
 * queued during traversal and builds the processing indexes. The query methods draw on three
 * sources: profiled selections, the global excluded list together with the system and profiled
 * exclusion rules, and forced exclusions derived from the backup dump directory and the cache
 * directory. setFilterManager has to be called before buildSelectionIndex, which dereferences it
 * directly.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.optionsdialog.ExcludedList;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerI;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerProgressCallbackI;
import com.jalvelio.agentframework.index.indexing.SelectionIndexingResult;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Log4JLogger;
import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.FileProxy;
import com.jalvelio.agentframework.selection.FileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.collector.DefaultFileSelectionRule;
import com.jalvelio.agentservice.indexdb.sqlite.IndexDatabase;
import com.jalvelio.util.Empty;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class AbstractSelectionIndexer implements SelectionIndexerI, SelectionIndexerContext
{
	private final static Logger log4j = Logger.getLogger(AbstractSelectionIndexer.class);
	

	protected File                            backupDumpDir;
	protected SelectionIndexerProgressCallbackI callback;
	protected SelectionStats                  stats;
	private FilterManagerI                    filterManager;
	protected com.jalvelio.agentframework.logging.Logger logger;

	private final MessageBundle      logmessages;
	private final UserSettings       settings;
	private final ProfiledSelections profiledSelections;

	/**
	 * Both arrays are filled by loadExclusionList already sorted, which the binary searches in
	 * isSpecificExcludedDir and isSpecificExcludedFile depend on.
	 */
	private File[]                   excludedDirs;
	private File[]                   excludedFiles;

	private ExcludedList             globalExclusions;
	private final FileFilter         systemExclusionsFilter;
	/**
	 * Exclusion date in epoch milliseconds, taken from the filter manager at the start of each
	 * build; null means no local date exclusion is active.
	 */
	private Long                     exclusionTime;
	private final FileFilter         profiledGlobalExclusionFilter;
	
	/**
	 * Operations that subclasses queue during traversal; the LinkedList keeps registration order,
	 * and buildSelectionIndex runs them and then clears the list once a build returns.
	 */
	private final Collection<Operation<Sqlite2SelectionIndexingStore>> indexOperations=new LinkedList<Operation<Sqlite2SelectionIndexingStore>>();
	private Sqlite2SelectionIndexingStore indexModel;
	private final SelectionThrottle throttle;
	
	@Override
	public Sqlite2SelectionIndexingStore getIndexModel() {
		return indexModel;
	}
	
	@Override
	public void delayAndCheckForInterrupt() throws InterruptedException
		{
		// The throttle delay runs first, so every call paces I/O even when the check below throws.
		// Thread.interrupted clears the interrupt flag, and the flag is reported instead as an
		// InterruptedException with a localized message.
		throttle.delay();
		if (Thread.interrupted())
			{
			String msg=logmessages.getString("F_C_File_selection_interrupted");
			throw new InterruptedException(msg);
			}
		}
	
	public AbstractSelectionIndexer()
		{
		logmessages=AppLocale.getCurrent().getLogRes();
		settings=Manager.getInstance().getCoreFactory().getUserSettings();
		logger=new Log4JLogger(Logger.getLogger(this.getClass()));
		profiledSelections=ProfiledSelections.getInstance(true);
		systemExclusionsFilter=getFileSelectionRuleFilter(DefaultFileSelectionRule.getSystemExclusionsRule());
		profiledGlobalExclusionFilter=getFileSelectionRuleFilter(DefaultFileSelectionRule.getProfiledGlobalExclusionsRule());
		globalExclusions=ExcludedList.getInstance();
		// The per-step delay comes from the BACKUP_IO_DELAY user setting when the indexer is
		// constructed, so later changes to that setting do not affect an existing instance.
		throttle = new SelectionThrottleProvider().getThrottle(UserSetting.BACKUP_IO_DELAY.getInt(settings));
		}
	
	@Override
	public SelectionIndexingResult buildSelectionIndex(Sqlite2SelectionIndexingStore model,Date backupDate) throws Exception
		{
		
		logger.logInfo(getResString("F_C_Preparing_selection_database"));
		// This has to run before indexFromRoot, because traversal reads the forced-exclusion
		// arrays it fills.
		loadExclusionList();
		final Date d=filterManager.getExclusionDate();
		if (d==null) 
			exclusionTime=null;
		else
			exclusionTime=d.getTime();
		stats=new SelectionStats();
		indexModel=model;
		// The store is moved to state 0, the backup list for this date is created, and then the
		// store is moved to state 1, all before the transaction is opened.
		model.setState0();
		model.createNewBackupList(backupDate);
		model.setState1();
		model.beginTransaction();
		try
			{
			indexFromRoot(model);
			for(Operation<Sqlite2SelectionIndexingStore> operation:indexOperations) operation.perform(model);
			model.createProcessingIndexes();
			}
		finally
			{
			model.endTransaction();
			}
		if (logger!=null)
			{
			String msg = logmessages.getString("F_C_Initial_file_set_prepared");
			logger.logFine(msg);
			logger.flush();
			}
		indexOperations.clear();
		
		
		// The cast requires the store passed in to be an IndexDatabase; any other implementation
		// fails here with a ClassCastException after the index has been built.
		return new DefaultSelectionIndexingResult((IndexDatabase)model,stats);
		}

	public FilterManagerI getFilterManager()
		{
		return filterManager;
		}
	@Override
	public void setBackupDir(File backupDir)
		{
		this.backupDumpDir=backupDir;
		}
	
	@Override
	public void setProgressCallback(SelectionIndexerProgressCallbackI callback)
		{
		this.callback=callback;
		}
	
	@Override
	public void setFilterManager(FilterManagerI filterManager)
		{
		this.filterManager=filterManager;
		}
	
	@Override
	public void setLogger(com.jalvelio.agentframework.logging.Logger logger)
		{
		// A null argument is ignored, so the Log4J logger created in the constructor stays in use.
		if(logger!=null) this.logger=logger;
		}
	
	protected final String getResString(String resName)
		{
		return logmessages.getString(resName);
		}

	
	/**
	 * A null or blank name is returned as it is. With arguments, the text is filled through
	 * MessageFormat: "Found {0} files" with 12 gives "Found 12 files", and that result is not
	 * trimmed. Without arguments, the text is trimmed, or "" is returned if it is null. A missing
	 * key is logged and comes back as "MISSING: " followed by the name, so a lookup never throws
	 * MissingResourceException.
	 */
	public final String $L(String resName,Object... arguments) 
		{
		if(resName==null || resName.trim().length()==0) return resName;
		try
			{
			String result=getResString(resName);
			if(arguments!=null && arguments.length>0)
				{
				MessageFormat mf = new MessageFormat(result);
				return mf.format(arguments);
				} else {
				return result!=null?result.trim():"";
				}
			}
		catch (MissingResourceException e)
			{
			Logger.getLogger(AbstractSelectionIndexer.class).warn("Resource \"" + resName + "\" is missing");
			return "MISSING: "+resName;
			}
		}
	
	
	/**
	 * Each message goes to both the progress log (prlog) and the regular log.
	 */
	protected final void logInfo(String message)
		{
	    logger.prlog(message);
	    logger.logInfo(message);
		}

	protected final void logWarning(String message)
		{
	    logger.prlogWarn(message);
	    logger.logWarning(message);
		}
	
	protected final <T> T getUserSetting(UserSetting setting,Class<T> asType)
		{
		return setting.getValue(settings,asType);
		}
	
	protected abstract void indexFromRoot(Sqlite2SelectionIndexingStore model) throws IndexException;
	
	
	/**
	 * Returns the profile include filters of the folder followed by those of all its ancestors,
	 * or null if there are none.
	 */
	@Override
	public Filter[] getProfileFilters(File folder)
		{
		// The recursion ends at the filesystem root, where getParentFile returns null.
		if(folder == null) return null;
		
		Filter[] nodeFilters=profiledSelections.getIncludeFiltersForDir(folder.getAbsolutePath());
		Filter[] parentFilters = getProfileFilters(folder.getParentFile());
		
		// An empty array is treated the same as null, so the result is either null or a non-empty
		// array. For /a/b, with [X] defined on b and [Y] on a, the result is [X, Y]: the nearest
		// folder's filters come first.
		if (nodeFilters !=null && nodeFilters.length == 0){
			nodeFilters = null;
		}
		if (parentFilters !=null && parentFilters.length == 0){
			parentFilters = null;
		}
		if (nodeFilters != null && parentFilters != null){
			if ((nodeFilters.length + parentFilters.length) == 0) return null;
			Filter[] result = new Filter[nodeFilters.length + parentFilters.length];
			if (nodeFilters.length > 0 ){
				System.arraycopy(nodeFilters, 0, result, 0, nodeFilters.length);
			}
			if (parentFilters.length > 0 ){
				System.arraycopy(parentFilters, 0, result, nodeFilters.length, parentFilters.length);
			}
			return result;
		}
		if(nodeFilters != null) return nodeFilters;
		return parentFilters;
		}
	
	@Override
	public Set<String> getUserExcludedFiles(SelectionNode node)
		{
		// Only direct children are checked. An excluded FileProxy child adds its absolute file
		// path, and any other excluded child adds its qualified name.
		List<SelectionNode> children=node.getChildrenList();
		if(children==null || children.size()==0) return Empty.getSet();
		Set<String> result=new HashSet<String>(children.size());
		for(SelectionNode child:children)
			{
			Selection childSel=child.getSelection();
			if(childSel==null || !childSel.excluded()) continue;
			if(child instanceof FileProxy)
				result.add((((FileProxy)child).getFile().getAbsolutePath()));
				else result.add(child.getQualifiedName());
			}
		return  result;
		
		}
	
	@Override
	public SelectionRule[] getUserFilters(SelectionNode node)
		{
		// Only rules carrying the USER flag are kept. When more than one remains, they are ordered
		// by SelectionRule.PRIORITY_COMPARATOR, and null is returned if none remain.
		List<SelectionRule> rules=node.getAllRules();
		if(rules==null || rules.size()==0) return null;
		List<SelectionRule> result=new ArrayList<SelectionRule>(rules.size());
		for(SelectionRule rule:rules)
			{
			Set<NodeFlag> sel=rule.getSelectionFlags();
			if(sel!=null && sel.contains(NodeFlag.USER)) result.add(rule);
			}
		if(result.size()==0) return null;
		if(result.size()>1) Collections.sort(result,SelectionRule.PRIORITY_COMPARATOR);
		
		return result.toArray(new SelectionRule[result.size()]);
		}
	
	@Override
	public boolean definedProfileInclusions()
		{
		return profiledSelections.isAnyInclusionsDefined();
		}

	@Override
	public boolean definedProfileDateExclusion() {
		return profiledSelections.getExclusionDate()!=null;
	}
	
	@Override
	public boolean definedProfileFileNameExcludePatterns() {
		return StringUtils.hasText(profiledSelections.getExclusionsString());
	}

	@Override
	public boolean definedLocalDateExclusion() {
		return exclusionTime!=null;
	}

	@Override
	public boolean definedLocalFileNameExcludePatterns()
	{
		List<String> files=globalExclusions.getExcludedFiles();
		if (files!=null && files.size()>0) return true;
		// This is true whenever a system exclusion rule exists, even if the user has listed no
		// excluded files.
		return systemExclusionsFilter!=null;
	}

	@Override
	public boolean definedLocalDirNameExcludes() {
		List<String> dirs=globalExclusions.getExcludedDirs();
		return (dirs!=null && dirs.size()>0);
	}

	@Override
	public boolean isDateLocalExcluded(long lastModifiedDate) {
		// Only files strictly older than the cutoff are excluded. With exclusionTime 1000, a
		// lastModified of 999 is excluded and a lastModified of 1000 is not.
		return exclusionTime!=null && exclusionTime>lastModifiedDate;
	}

	@Override
	public boolean isDateProfileExcluded(long lastModifiedDate) {
		return profiledSelections.isExcluded(lastModifiedDate);
	}

	@Override
	public boolean isSpecificExcludedDir(File nodeDir)
		{
		// binarySearch returns a negative value when the File is absent, and it relies on the
		// array being sorted in File's natural order.
		return excludedDirs!=null && Arrays.binarySearch(excludedDirs,nodeDir)>-1;
		}


	@Override
	public boolean isSpecificExcludedFile(File file) {
		return Arrays.binarySearch(excludedFiles,file)>-1;
	}

	@Override
	public boolean isProfileExcludedDir(String nodePath) {
		return profiledSelections.isExcludedDir(nodePath);
	}

	@Override
	public boolean isProfileExcludedFile(String filePath) {
		return profiledSelections.isExcludedFile(filePath);
	}

	@Override
	public boolean isProfileIncludedDir(String nodePath) {
		return profiledSelections.isIncludedDir(nodePath);
	}

	@Override
	public boolean isPartOfProfileIncludedPath(String nodePath) {
		return profiledSelections.isInIncludedPath(nodePath);
	}

	@Override
	public boolean isProfileIncludedFile(String filePath) {
		return profiledSelections.isIncludedFile(filePath);
	}

	@Override
	public boolean isRelativeExcludedDir(String dirname) {
		return globalExclusions.isExcludedDir(dirname);
	}

	@Override
	public boolean isRelativeExcludedFile(String filename) {
		return globalExclusions.isExcludedFile(filename);
	}

	@Override
	public boolean isUserExcluded(SelectionNode node,boolean persistent)
		{
		// In persistent mode, the persistent USER flags must contain EXCLUDED. Otherwise the final
		// selection must contain both USER and EXCLUDED, so an exclusion that did not come from
		// the user does not count.
		SelectionFlagSet sel=node.getSelectionFlagSets();
		if(sel==null) return false;
		if(persistent)
			{
			Set<NodeFlag> flags=sel.getPersistentFlags(NodeFlag.USER);
			return flags!=null && flags.contains(NodeFlag.EXCLUDED);
			} 
		Set<NodeFlag> flags=sel.getFinalSelection(false);
		return flags!=null && flags.contains(NodeFlag.USER) && flags.contains(NodeFlag.EXCLUDED);
		}
	
	
	@Override
	public boolean isUserIncluded(SelectionNode node,boolean persistent)
		{
		// This mirrors isUserExcluded but tests the INCLUDED flag.
		SelectionFlagSet sel=node.getSelectionFlagSets();
		if(sel==null) return false;
		if(persistent)
			{
			Set<NodeFlag> flags=sel.getPersistentFlags(NodeFlag.USER);
			return flags!=null && flags.contains(NodeFlag.INCLUDED);
			} 
		Set<NodeFlag> flags=sel.getFinalSelection(false);
		return flags!=null && flags.contains(NodeFlag.USER) && flags.contains(NodeFlag.INCLUDED);
		}

	
	@Override
	public boolean matchGlobalExclusion(File f) {
		// A missing system exclusion rule means no file matches.
		return systemExclusionsFilter!=null && systemExclusionsFilter.accept(f);
	}

	@Override
	public boolean matchProfileGlobalExclusion(File f) {
		return profiledGlobalExclusionFilter!=null && profiledGlobalExclusionFilter.accept(f);
	}

	protected void loadExclusionList() throws IOException
		{
		// The profiled exclusions, exclusion date, inclusions and inclusion filters are logged
		// only when profiling is in use, with "n/a" standing in for any value that is null.
		if (settings.isProfilingUsed() && logger != null)
			{
			String excStr = profiledSelections.getExclusionsString();
			logger.logInfo(logmessages.getString("F_C_Profiled_exclusions") + " " + (excStr != null ? excStr : "n/a"));
			String excDateStr = profiledSelections.getExclusionDateString();
			logger.logInfo(logmessages.getString("F_C_Profiled_exclusion_date") + " " + (excDateStr != null ? excDateStr : "n/a"));
			String incStr = profiledSelections.getInclusionsString();
			logger.logInfo(logmessages.getString("F_C_Profiled_inclusions") + " " + (incStr != null ? incStr : "n/a"));
			String filterIncStr = profiledSelections.getFilterInclusionsString();
			logger.logInfo(logmessages.getString("F_C_Profiled_inclusion_filters") + " " + (filterIncStr != null ? filterIncStr : "n/a"));
			}
		
		// Forced exclusions are built from the backup dump directory and the absolute cache
		// directory, and both arrays are replaced on every build.
		ForcedExclusions forcedExclusions=new ForcedExclusions(backupDumpDir, Files.getFile(Files.CACHE_DIR).getAbsoluteFile());
		
		excludedDirs=forcedExclusions.getSortedExcludedDirs();
		excludedFiles=forcedExclusions.getSortedExcludedFiles();
		}

	private static FileFilter getFileSelectionRuleFilter(FileSelectionRule rule)
		{
		// A null rule gives a null filter, which the match methods treat as matching nothing.
		return rule!=null?rule.getFileFilter():null;
		}

	@Override
	public void registerIndexOperation(Operation<Sqlite2SelectionIndexingStore> operation)
		{
		// A null operation is ignored, so every queued entry can be performed without a null
		// check.
		if(operation!=null) indexOperations.add(operation);
		}
	
}
