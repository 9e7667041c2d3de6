package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.selection.filters.CombinedFilenameFilter;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.filters.FilterSetI;
import com.jalvelio.agentframework.selection.filters.NativeFilenameFilter;
import com.jalvelio.agentframework.selection.filters.Passages;
import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FilterSet implements Serializable, FilterSetI{


    private static Logger log4j = Logger.getLogger(FilterSet.class);

    private static final long serialVersionUID = 2091253654570206210L;
	/**
	 * Not serialized, so after deserialization this is null and add(String) cannot be used.
	 */
	private transient FilterManagerI filterManager;
    /**
     * A HashSet, so adding a filter already present does nothing and add returns false.
     */
    private final HashSet<FilterI> filters = new HashSet<FilterI>(10);

    protected FilterSet(FilterManagerI filterManager){
        this.filterManager = filterManager;
    }

	public boolean add(FilterI newFilter) {
		return filters.add(newFilter);
	}

	/**
	 * Adds all the filters from another filterSet to this filterset
	 * @param otherFilters
	 */
	public void addAll(FilterSetI otherFilters) {
		if (otherFilters != null) {
			if (otherFilters != this) { // Avoid recursive loops.
				// Works from an array snapshot of the other set.
				FilterI[] all = otherFilters.toArray();
				for (FilterI f : all) {
					this.add(f);
				}
			}
		}
	}

    /** get the size of the filterSet
     */
    public int size(){
        return filters.size();
    }

    public Filter[] toArray(){
        Filter[] array = new Filter[filters.size()];
        filters.toArray(array);
        return array;
    }

    /** add this filter to the set and return the filter */
    public FilterI add(String name){
        return add(name, null);
    }

    /** add or merge the filter with the definition, to this set
     * @return the filter
     */
	public FilterI add(String name, String definition) {
		// Going through the manager means the same name gives the same shared filter instance,
		// with definitions merged.
		FilterI f = filterManager.getFilter(name, definition);
		add(f);
		return f;
	}

    /**
     * remove this filter from the set
     * @return true if it was removed successfully
     */
	public boolean remove(FilterI filter){
		return filters.remove(filter);
    }

	public boolean allowsThrough(String filename) {
		return getPassages().canPass(filename);
    }

    /** get all the filters that may let files under this directory through */
    public FilterI[] getFiltersMatching(String path){
        List<Filter> filterList = new ArrayList<Filter>();
        for (Object filterObj : filters)
		{
			// Every member must be a Filter; any other FilterI implementation throws
			// ClassCastException here.
			Filter filter = (Filter) filterObj;
			if (filter.allowsThrough(path)) {
				filterList.add(filter);
			}
		}
        return (FilterI[]) filterList.toArray(new Filter[filterList.size()]);
    }

    public NativeFilenameFilter getFilenameFilter() {
        List<NativeFilenameFilter> result = new ArrayList<NativeFilenameFilter>(size());
        for (FilterI filter : filters) {
            NativeFilenameFilter f = filter.getFilenameFilter();
            // Filters with no filename filter are left out. An empty set gives a combined filter
            // over zero filters.
            if (f != null) {
                result.add(f);
            }
        }
        return new CombinedFilenameFilter(result.toArray(new NativeFilenameFilter[result.size()]));
    }
    
    public Passages getPassages(){
        // Sized to the set, so every slot is filled. An empty set unions zero passages.
        Passages[] network = new Passages[filters.size()];
        Iterator<FilterI> fits=filters.iterator();
        int i=0;
        while (fits.hasNext())
		{
			network[i++] = fits.next().getPassages();
		}
        return Passages.union(network);
    }

	public boolean contains(FilterI filter) {
		return filters.contains(filter);
	}

    /**
     * Load the FilterSet stored in Properties Store.
     * Also,  updated the filterManager's filters repository.
     */
    public static FilterSetI loadFilters(FilterManagerI filterManager)
    {
    	Properties properties;
    	// The set is created through the manager before it is filled, so removeFilter on that
    	// manager also reaches it.
    	FilterSetI filterSet = filterManager.newSet();
    	PropertyStore propertyStore = PropertyStore.getFiltersPropertyStore();

    	try{
    		properties = propertyStore.getProperties();
    	}catch(IOException e){
    		// Only an IOException falls back to the defaults.
    		properties = propertyStore.getDefaultProperties();			
    	}

    	
        // loop through the proerpties and set the filters
        Enumeration<?> names = properties.propertyNames();
        String name;
        while(names.hasMoreElements()){
            name = (String) names.nextElement();
           	// get the filter (which may merge the defintion) and add to the set
            FilterI newFilter = filterManager.getFilter(name, properties.getProperty(name));
            filterSet.add(newFilter);
        }
    	
        return filterSet;

    }


	public FilterManagerI getFilterManager() {		
		return this.filterManager;
	}

}
