/*
 * Console commands that maintain named file filters in the filters PropertyStore and attach them
 * to backup-set selection nodes. Each filter maps a name to a semicolon-separated list of
 * patterns. Each editing command loads the store's Properties, changes them and writes them back
 * through setProperties. Filter names may contain spaces, so the name is rebuilt from several
 * arguments and stops at the first pattern token (one containing '*') or at a keyword. execApply
 * resolves the target set through getBackupSet, then adds an inclusive or exclusive rule to the
 * node for the path and saves the set.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SimpleFileSelectionRule;
import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@IcliDocBrief("Filter commands")
public class Filters {

	/**
	 * List filters
	 * @param i
	 * @param o
	 * @throws java.io.IOException
	 */
	@IcliDocBrief("Lists all defined filters")
	public void execLs(IcliInput i, IcliOutput o) throws IOException {
		PropertyStore propertyStore = PropertyStore.getFiltersPropertyStore();
		Properties properties = propertyStore.getProperties();
		for (Map.Entry<Object, Object> e : properties.entrySet()) {
			// Entries come out in Properties iteration order, which is not sorted.
			o.writeNvpLine(e.getKey().toString(), e.getValue().toString());
		}
	}
	
	
	/**
	 * Add Filter
	 * @param i
	 * @param o
	 * @throws java.io.IOException
	 */
	@IcliDocBrief("Adds a filter to the list")
	@IcliUsage("<filter> <Ext>")
	@IcliUsageExample("newFilter *.txt *.pdf *.ccg")
	public void execAdd(IcliInput i, IcliOutput o) throws IOException {
		List<String> args = i.getArgs();
		
		// The first argument is the name and the rest are joined with ';', e.g. newFilter *.txt
		// *.pdf gives newFilter = *.txt;*.pdf, replacing any filter of that name.
		if (args.size() >= 2) {
			String key = args.get(0);
			String value = args.get(1);
			for(int j=2; j<args.size(); j++) {
				value = value + ";" + args.get(j);
			}
			
			PropertyStore propertyStore = PropertyStore.getFiltersPropertyStore();
			Properties properties = propertyStore.getProperties();
			properties.setProperty(key, value);
			
			// The change is persisted by writing the modified Properties back to the store.
			propertyStore.setProperties(properties);
			
			o.writeLine("Filter added");

		} else {
			o.writeErrorLine("Invalid arguments");
		}

	}
	

	/**
	 * Delete filter
	 * @param i
	 * @param o
	 * @throws java.io.IOException
	 */
	@IcliDocBrief("Deletes a filter from the list")
	@IcliUsage("<filter>")
	@IcliUsageExample("Documents")
	public void execDelete(IcliInput i, IcliOutput o) throws IOException {
		List<String> args = i.getArgs();
		
		if (args.size() >= 1) {
			// Every argument is part of the name, joined by spaces, so My Docs deletes the filter
			// named My Docs.
			String key = args.get(0);
			for(int j=1; j<args.size(); j++) {
				key = key + " " + args.get(j);
			}
		
			PropertyStore propertyStore = PropertyStore.getFiltersPropertyStore();
			Properties properties = propertyStore.getProperties();
			
			// The store is written back only when a key was actually removed.
			if (properties.remove(key) == null) {
				o.writeLine(key);
				o.writeLine("Filter not found");
			} else {
				propertyStore.setProperties(properties);
				o.writeLine("Filter deleted");
			}
		} else {
			o.writeErrorLine("Invalid arguments");
		}

	}
	

	/**
	 * Append filter
	 * @param i
	 * @param o
	 * @throws java.io.IOException
	 */
	@IcliDocBrief("Appends to a filter in the list")
	@IcliUsage("<filter> <Ext>")
	@IcliUsageExample("Documents *.txt")
	public void execAppend(IcliInput i, IcliOutput o) throws IOException {
		String value, key, property;
		int j;
		List<String> args = i.getArgs();
		
		if (args.size() >= 2) {
			key = args.get(0);
			j=1;
			// Name tokens end at the first argument containing '*', which starts the patterns,
			// e.g. My Docs *.txt *.doc gives key My Docs and value *.txt;*.doc.
			while(j < args.size() && !args.get(j).contains("*")){
				key = key + " " + args.get(j++);
			}
			// No argument contained '*', so there is nothing to append.
			if (j >= args.size()) {
				o.writeErrorLine("Invalid arguments");
				return;
			}
			value = args.get(j++);
			for(; j<args.size(); j++) {
				value = value + ";" + args.get(j);
			}

			PropertyStore propertyStore = PropertyStore.getFiltersPropertyStore();
			Properties properties = propertyStore.getProperties();
			
			property = properties.getProperty(key);
			if ( property != null) {
				// New patterns are added after the existing ones, e.g. *.pdf becomes
				// *.pdf;*.txt;*.doc.
				property = property + ";" + value;
				properties.setProperty(key, property);
				propertyStore.setProperties(properties);
				o.writeLine("Filter appended");
			} else {
				o.writeLine("Filter not found");
			}

		} else {
			o.writeErrorLine("Invalid arguments");
		}
	}
	

	/**
	 * Remove filter extension
	 * @param i
	 * @param o
	 * @throws java.io.IOException
	 */
	@IcliDocBrief("Removes an extension from a filter in the list")
	@IcliUsage("<filter> <Ext>")
	@IcliUsageExample("Documents *.txt")
	public void execRemove(IcliInput i, IcliOutput o) throws IOException {
		String property, key;
		int j;
		List<String> args = i.getArgs();
		
		if (args.size() >= 2) {
			key = args.get(0);
			j = 1;
			// Name parsing matches execAppend, and if no argument contains '*', j reaches the end
			// and the filter is rewritten unchanged.
			while(j < args.size() && !args.get(j).contains("*")){
				key = key + " " + args.get(j++);
			}
			
			PropertyStore propertyStore = PropertyStore.getFiltersPropertyStore();
			Properties properties = propertyStore.getProperties();
			
			property = properties.getProperty(key);
			if ( property != null) {
				String[] ext= property.split(";");
				List<String> exts = new ArrayList<String>();
				for(int k=0; k<ext.length; k++) {
					exts.add(ext[k]);
				}
				for(; j < args.size(); j++) {
					for(int n=0; n<exts.size();n++) {
						// Matching ignores case, so *.TXT removes *.txt.
						if (exts.get(n).equalsIgnoreCase(args.get(j))) {
							exts.remove(n);
						}
					}
				}

				// The remaining patterns are rejoined with ';', e.g. *.txt;*.pdf minus *.txt
				// leaves *.pdf, and if none remain the filter is kept with an empty value.
				property = "";
				if (exts.size() >= 1) {
					property = exts.get(0);
					for(int m=1; m<exts.size(); m++){
						property = property + ";" + exts.get(m);
					}
				}
			} else {
				o.writeLine("Filter not found");
				return;
			}
			properties.setProperty(key, property);
			propertyStore.setProperties(properties);
			o.writeLine("Filter updated");
		} else {
			o.writeErrorLine("Invalid arguments");
		}
	}
	
	/**
	 * Apply filter to selection
	 */
	@IcliDocBrief("Apply a filter inclusion/exclusion to a selection node")
	@IcliUsage("<filter> <Include/Exclude> <path> [backupSet:name]")
	@IcliUsageExample("Documents Include /home/usr backupSet:default")

	public void execApply(IcliInput i, IcliOutput o) throws IOException {
		String filterName, path, setName, definition;
		int j;
		boolean include;	
		
		try {	
			List<String> args = i.getArgs();
			include = false;
			j=0;
			// At least a name, the Include/Exclude keyword and a path are required.
			if (args.size() <= 2) {
				o.writeLine("Invalid input");
				return;
			}
			filterName = args.get(j++);
			// For Documents Include /home/usr backupSet:default, name tokens run up to include or
			// exclude (in any case), and path tokens run up to a token containing backupSet. The
			// set name is the text after that token's first ':', here default.
			while((j < args.size()) && 
					!args.get(j).equalsIgnoreCase("include") && 
					!args.get(j).equalsIgnoreCase("exclude")) {
				
				filterName = filterName + " " + args.get(j++);
			}
			// Any keyword other than Include, in any case, leaves include false and yields an
			// exclusive rule.
			if (args.get(j++).equalsIgnoreCase("Include")) {
				include = true;
			}
			
			path = args.get(j++);
			while((j<args.size()) && !args.get(j).contains("backupSet") ){
				path = path + " " + args.get(j++);
			}
			
			// Without a backupSet token, setName stays null and matches no name in getBackupSet,
			// so the default or active set is used.
			setName=null;
			if((j < args.size())) {
				setName = args.get(j).split(":")[1];
			}
			
			PropertyStore propertyStore = PropertyStore.getFiltersPropertyStore();
			Properties properties = propertyStore.getProperties();
			
			definition = properties.getProperty(filterName);
			if(definition == null) {
				o.writeLine("Filter not found");
				return;
			}
			BackupSetI backupSet = getBackupSet(setName, o);
			
			SelectionNode node = backupSet.findFileSystemSelectionNode(path, true, false);
			
			//Set up rule
			SelectionRule rule = null;
			// A rule already on the node with the same name, ignoring case, is reused, with the
			// last match winning. Otherwise a new rule is built from the stored definition.
			List<SelectionRule> rules = node.getAllRules();
			if(rules != null) {
				for(j=0; j<rules.size();j++) {
					if(rules.get(j).getName().equalsIgnoreCase(filterName)) {
						rule = rules.get(j);
					}
				}
			}
			if(rule == null) {
				rule = new SimpleFileSelectionRule(filterName, definition);
			}
			if (include) {
				rule = rule.getInclusiveRule();
			} else {
				rule = rule.getExclusiveRule();
			}

			node.addRule(rule);
			// Saving persists the added rule, and any exception from parsing, lookup or saving is
			// reported as one error line.
			backupSet.save();
			o.writeLine("Filter applied to backupSet: " + backupSet.getName());
		} catch(Exception e) {
			o.writeErrorLine("Error: " + e.getMessage());
		}
	}

	
	/**
	 * Finds the named backup set, falling back to the default backup set
	 * and then to the active one.
	 * @throws java.io.IOException 
	 */
	private BackupSetI getBackupSet(String name, IcliOutput o)
			throws IOException {
		// An exact name match, ignoring case, returns at once. Otherwise the default set seen
		// during the scan is used, and failing that the manager's active set. On an exception the
		// error is printed and whatever was found so far, possibly null, is returned.
		BackupSetI backupSet = null;
		try {
			BackupSetManagerI backupSetManager;
			BackupSetList bs;
			BackupSetId[] bsIdList;
			
			
			backupSetManager = Manager.getInstance().getBackupSetManager();
			backupSet = null;
			bs = backupSetManager.listBackupSets();
			bsIdList = bs.list();
			
			for (BackupSetId id: bsIdList) {
				if (id.getName().equalsIgnoreCase(name)) {
					return backupSetManager.getBackupSetI(id);
				} else if(id.isDefaultBackupSet()) {
					backupSet = backupSetManager.getBackupSetI(id);
				}
			}
			if (backupSet == null) {
				backupSet = backupSetManager.getActiveBackupSet();
			}
			return backupSet;
		} catch(Exception e) {
			o.writeErrorLine("Error accessing backupSet: " + e.getMessage());
		}
		return backupSet;
	}

}
