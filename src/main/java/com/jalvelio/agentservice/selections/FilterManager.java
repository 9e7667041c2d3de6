/*
 * Keeps named filename filters, one denied filter and an administrator exclusion date, and builds
 * global selection rules from the lock-down and profiled property stores. Filters live in a map
 * keyed by name; asking for a name that already exists merges the new definition into that filter
 * instead of replacing it, and sets from newSet are tracked so removeFilter can clear them.
 * createLocal builds a local manager whose constructor loads the exclusions, then loads saved
 * filters into a new set. getAllGlobalFileSystemRules gathers profiled, administrator, date and
 * global rules, skips nulls and sorts them by priority. checkForUpdates rebuilds the exclusion
 * state when lock-down reports a change.
 */
package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.GlobalFileSelectionRule;
import com.jalvelio.agentframework.selection.GlobalSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SimpleFileSelectionRule;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.selection.filters.FilterData;
import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.filters.StandardFileFilter;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.collector.GlobalSelections;
import com.jalvelio.common.Pair;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.setting.PropertyStore;
import com.google.common.base.Optional;

import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class FilterManager implements FilterManagerI
{

	private static Logger log4j = Logger.getLogger(FilterManager.class);

	/**
	 * The constructor has already loaded the denied filter and exclusion date, so both exist
	 * before the filters property store is read into a new set.
	 */
	public static FilterManagerLocal createLocal() {
		FilterManagerLocal fm = new FilterManagerLocal();
		FilterSet.loadFilters(fm);
		return fm;
	}


	/*
	 * This is the filter to handle all lock-down / denied functionality
	 */
	private FilterI deniedFilter = null;
	
	/**
	 * Date read from the excludedate property; null means the administrator set no date.
	 */
	private Date exclusionDate = null;

	// use a map to keep filters.
	private HashMap<String, FilterI> allFilters = new HashMap<String, FilterI>();

	/** use a vector for the filter Sets */
	private Vector<FilterSet> allSets = new Vector<FilterSet>(1);

	private boolean isHostOSVolumeBased;

	public FilterData getData()
	{
		// getDeniedFilter() creates the denied filter with a null definition if it does not exist
		// yet, so this never sees a null filter from that call.
		return new FilterData(getAsProperties(), getDeniedFilter().getDefinition(), exclusionDate, this.isHostOSVolumeBased);
	}

	protected FilterManager(boolean isHostOSVolumeBased){
		this.isHostOSVolumeBased = isHostOSVolumeBased;
	}

	/**
	 * The set is registered in allSets so that removeFilter can take filters out of it later.
	 */
	public FilterSet newSet(){
		FilterSet s = new FilterSet(this);
		allSets.add(s);
		return s;
	}
	
	public void setExclusionDate(Date date) {
		this.exclusionDate= date;
	}
	
	public Date getExclusionDate() {
		return this.exclusionDate;
	}

	
	/**
	 * Builds the rule excluding files by modification date, using the later of the
	 * administrator and profiled exclusion dates.
	 */
	public GlobalSelectionRule getGlobalModifiedDateExclusionRule() {
        Date profileDate = getProfiledExclusionDate();
        Date userDate = getExclusionDate();
        // If the administrator date is after the profiled date, it wins with administrator flags;
        // equal dates go to the profiled date with profiling flags.
        Optional<Pair<Date, Set<NodeFlag>>> latestDate = getLatest(userDate, profileDate);
        if(latestDate.isPresent()){
        	Pair<Date, Set<NodeFlag> > dateSetPair = latestDate.get(); 
        	// Priority 300 is above the 200 of the filetypes rule and the 0 of the profiled
        	// exclusions rule.
        	return new GlobalSelectionRule.FileModifiedRule(300,
        			"J_F_S_File_Has_Been_Excluded", dateSetPair.getRight(), null, dateSetPair.getLeft());
        }
        // No date from either source gives no rule; getAllGlobalFileSystemRules skips the null.
        return null;
	}


	private Optional<Pair<Date, Set<NodeFlag> > > getLatest(Date userDate, Date profileDate) {
		if (profileDate == null) {
			if (userDate == null) {
				return Optional.absent();
			}
			return Optional.of(new Pair<>(userDate, Selection.EXCLUDED_BY_ADMINISTRATOR.getFlags()));
		}
		if (userDate == null) {
			return Optional.of(new Pair<>(profileDate, Selection.EXCLUDED_BY_PROFILING.getFlags()));
		}
		if (userDate.after(profileDate)) {
			return Optional.of(new Pair<>(userDate, Selection.EXCLUDED_BY_ADMINISTRATOR.getFlags()));
		}
		return  Optional.of(new Pair<>(profileDate, Selection.EXCLUDED_BY_PROFILING.getFlags()));
	}


	/**
	 * Any failure, such as an unreadable store or text not in yyyy-MM-dd form, is logged at debug
	 * level and treated as no date.
	 */
	private Date getProfiledExclusionDate()
	{
		try
		{
			PropertyStore propertyStore = PropertyStore.getProfiledLockDownPropertyStore();
			Properties properties = propertyStore.getProperties();
			String prop = properties.getProperty("excludedate");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			if (prop == null)
			{
				return null;
			}
			return df.parse(prop);
		}
		catch (Exception e)
		{
			log4j.debug("Could not read profiled exclusion date", e);
			return null;
		}
	}

	/* ******************************************************
	 * Loading and saving
	 * ******************************************************/
	public GlobalSelectionRule getGlobalExclusionRule()
	{
		try
		{
			// Read the property store
			PropertyStore propertyStore = PropertyStore.getLockDownPropertyStore();
			Properties properties = propertyStore.getProperties();
			// Commas become semicolons for the rule's file spec, so "*.tmp,*.bak" becomes
			// "*.tmp;*.bak".
			String fileSpec = properties.getProperty("filetypes");
			if (fileSpec == null)
			{
				return null;
			}
			fileSpec = fileSpec.replaceAll(",", ";");
			return new GlobalSelectionRule.FilenameRule(200,
					Shortcuts.$S("J_F_S_File_Has_Been_Excluded"), Selection.EXCLUDED_BY_ADMINISTRATOR.getFlags(), fileSpec);
		}
		catch (Exception e)
		{
			// Any failure is logged and gives no rule rather than stopping rule collection.
			Logger.getLogger(StandardFileFilter.class).error("Could not load global exclusion filter", e);
			return null;
		}
	}

	/*
	 * Global exclusion rule read from the profiled lock-down property store.
	 */
	public GlobalSelectionRule getProfiledGlobalExclusionRule()
	{
		try
		{
			// Read the property store
			PropertyStore propertyStore = PropertyStore.getProfiledLockDownPropertyStore();
			Properties properties = propertyStore.getProperties();
			String fileSpec = properties.getProperty("exclusions");
			if (fileSpec == null)
			{
				return null;
			}
			fileSpec = fileSpec.replaceAll(",", ";");
			// Lowest priority here, flagged PROFILED and EXCLUDED, using the same
			// comma-to-semicolon conversion as the filetypes rule.
			return new GlobalSelectionRule.FilenameRule(0,
					"Profiled global exclusions", EnumSet.of(NodeFlag.PROFILED, NodeFlag.EXCLUDED), fileSpec);
		}
		catch (Exception e)
		{
			Logger.getLogger(StandardFileFilter.class).error("Could not load profiled global exclusion filter", e);
			return null;
		}
	}

	public GlobalFileSelectionRule[] getProfiledSelectionRules() {
		return ProfiledSelections.getInstance(true).getFileSelectionRules();
	}
	
	/**
	 * Null rules mean a source had nothing configured or failed to load, so they are skipped.
	 */
	private static  void addFileSelectionRule(List<GlobalFileSelectionRule> rules, GlobalFileSelectionRule rule) {
		if (rule != null) {
			rules.add(rule);
		}
	}
	public GlobalFileSelectionRule[] getAllGlobalFileSystemRules()
	{
		List<GlobalFileSelectionRule> rules = new ArrayList<GlobalFileSelectionRule>(10);

		addFileSelectionRule(rules, getProfiledGlobalExclusionRule());
		GlobalFileSelectionRule[] profiledRules = getProfiledSelectionRules();
		if (profiledRules != null)
		{
			for (GlobalFileSelectionRule rule :  profiledRules) {
				addFileSelectionRule(rules, rule);
			}
		}
		addFileSelectionRule(rules, getGlobalExclusionRule());
		addFileSelectionRule(rules, getGlobalModifiedDateExclusionRule());
		addFileSelectionRule(rules, GlobalSelections.getInstance().getMandatoryFileRule());
		addFileSelectionRule(rules, GlobalSelections.getInstance().getGlobalExclusionsRule());

		// Arrays.sort on objects is stable, so rules of equal priority keep the order they were
		// added in above.
		GlobalFileSelectionRule[] result = rules.toArray(new GlobalFileSelectionRule[rules.size()]);
		// Sort them to get higher priority first.
		Arrays.sort(result, SelectionRule.PRIORITY_COMPARATOR);
		return result;
	}


	public SelectionRule getRule(String name)
	{
		// getFilter(name) creates and stores an empty filter for an unknown name, so this lookup
		// registers the name; the rule is then null if that filter has no filename filter.
		FilterI filter = getFilter(name);
		if (filter == null)
		{
			return null;
		}
		else
		{
			FilenameFilter fnfilter = filter.getFilenameFilter();
			if (fnfilter == null)
			{
				return null;
			}
			else
			{
				return new SimpleFileSelectionRule(name, filter.getDefinition(), fnfilter);
			}
		}
	}

	/* End of loading / saving */
	/* *****************************************************************/

	public FilterI getFilter(String name)
	{
		// Passes a null definition, so an unknown name gets a new filter with no definition.
		return getFilter(name, null);
	}

	/* ************************************************************
	 * Access to filters
	 * ************************************************************/
	public FilterI getDeniedFilter()
	{
		return getDeniedFilter(null);
	}

	public FilterI getDeniedFilter(String definition)
	{
		// On a case-insensitive OS the definition is lower-cased before it is used to create or
		// merge the denied filter.
		definition = definition != null && !OperatingSystem.isCaseSensitive() ? definition.toLowerCase() : definition;
		if (deniedFilter == null)
		{
			// Only the first call creates the filter; later calls merge, so definitions accumulate
			// until reloadExclusionsFilter clears this field.
			deniedFilter = new Filter.DefaultDenyingFilter("deniedFilter", definition, this);
		}else
		{
			deniedFilter.mergeDefinition(definition);
		}
		return deniedFilter;
	}

	/** return a filter given the name and the definition.
	 * If the filter exist with one definition, then it will be compounded to that.
	 * This is so that we always get a filter which will match Full/Incr/Diff backups
	 */
	public FilterI getFilter(String name, String definition)
	{
		FilterI f = allFilters.get(name);
		if(f == null)
		{
			// The new filter is stored under its name even when the definition is null.
			f = new Filter(name, definition, this);
			allFilters.put(name, f);
		}
		else
		{
			f.mergeDefinition(definition);
		}
		return f;
	}


	public void reAdd(FilterI filter)
	{
		// The denied filter is never put in the map, which keeps it out of getAll, getAsProperties
		// and save.
		if(!allFilters.containsValue(filter) && deniedFilter != filter){
			allFilters.put(filter.getName(), filter);
		}
	}
	

	/**
	 * remove the filter from all sets and from the manager.
	 */
	public void removeFilter(FilterI filter)
	{
		// remove from the sets
		for (int i = 0; i < allSets.size(); i++) {
			// Each set drops the filter before the manager does.
			allSets.get(i).remove(filter);
		}

		// lastly remove from the Manager list
		allFilters.remove(filter.getName());
	}

	public Filter[] getAll()
	{
		// Copying into a Filter array requires every stored value to be a Filter; filters from
		// getFilter are, but one passed to reAdd that is not would cause an ArrayStoreException.
		Filter[] fa = new Filter[allFilters.size()];
		allFilters.values().toArray(fa);
		return fa;
	}



	/** test for the existence of a filter by name. There is also a test to see if the filter has
	 * a definition (expression) associated with it.
	 * */

	public boolean containsFilterByName(String filterName, boolean mustHaveDefinition)
	{
		boolean present = allFilters.containsKey(filterName);
		if (present && mustHaveDefinition)
		{
			// The name is known to be present, so this finds the existing filter rather than
			// creating a new one.
			return getFilter(filterName).hasDefinition();
		}
		return present;
	}

	private Properties getAsProperties()
	{
		Properties p = new Properties();
		FilterI[] all = getAll();
		for (int i = 0; i < all.length; i++)
		{
			// Filters without a definition are skipped; Properties rejects null values.
			if (all[i].getDefinition() != null) {
				p.put(all[i].getName(), all[i].getDefinition());
			}
		}
		return p;
	}

	public void save() throws IOException
	{
		// write the properties
		PropertyStore propertyStore = PropertyStore.getFiltersPropertyStore();
		// Only named filters are written; the denied filter and the exclusion date are not part of
		// these properties.
		propertyStore.setProperties(getAsProperties());
	}



	public abstract void nameChanged(FilterI filter, String oldName);

	public abstract void definitionChanged(FilterI filter);


	public boolean isHostOSVolumeBased()
	{
		return isHostOSVolumeBased;
	}




	/**
	 * Loads the lockdown filter from one of 3 locations:
	 * 	1. the lock-down property store, if the lock-down file exists (PropertyStore.getLockDownPropertyStore())
	 * 	2. the denied property store (PropertyStore.getDeniedPropertyStore())
	 * 	3. the defaults of the lock-down property store (PropertyStore.getLockDownPropertyStore())
	 */  
	protected void loadExclusionsFilter(){
		PropertyStore lockDownPropertyStore = PropertyStore.getLockDownPropertyStore();
		Properties spec;
		try{
			// The lock-down store is used only when the lock-down file exists; any error here
			// falls through to the denied store.
			if(Files.getFile(Files.LOCKDOWN_FILE).exists())
				spec = lockDownPropertyStore.getProperties();
			else
				spec = null;
		}catch(Exception e){
			spec = null;
		}		 
		if(spec == null){
			PropertyStore deniedPropertyStore = PropertyStore.getDeniedPropertyStore();
			try{
				spec = deniedPropertyStore.getProperties();
			}catch(Exception ex){
				// If the denied store cannot be read, the lock-down store's defaults are used.
				spec = lockDownPropertyStore.getDefaultProperties();
			}
		}

		// ensure we set something. May be null
		getDeniedFilter(spec.getProperty("filetypes"));
		String datestr = spec.getProperty("excludedate");
		if (datestr != null) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			// Parsing with a ParsePosition returns null instead of throwing, so unparsable text
			// clears the exclusion date.
			setExclusionDate(fmt.parse(datestr, new ParsePosition(0)));
		}else{
			setExclusionDate(null);
		}
	}

	public void reloadExclusionsFilter(){
		// Both fields must be cleared first, because getDeniedFilter merges into an existing
		// filter and the old definitions would otherwise remain.
		deniedFilter = null;
		exclusionDate = null;
		loadExclusionsFilter();
	}
	
	public void checkForUpdates()
	{
		// The exclusions are reloaded only when LockDown.checkChange returns true.
		if (LockDown.checkChange())
		{
			reloadExclusionsFilter();
		}
	}

}
