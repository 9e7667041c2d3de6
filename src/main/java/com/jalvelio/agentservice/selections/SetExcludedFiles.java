/*
 * Takes entries of the form "type=name" and keeps the name of each entry whose type is not "file".
 * It stores those names as the excluded folder list, saves the list, and then reloads the
 * exclusion filter and pushes it to the backup set manager's global filters. Always returns true.
 */
package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.optionsdialog.ExcludedList;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;

import java.util.Collection;
import java.util.List;

public class SetExcludedFiles {
	
	private Collection <String> list ;
	
	public SetExcludedFiles (Collection <String> list) { 
		this.list = list ; 
	}
	
	public boolean execute () {
		
		@SuppressWarnings("unchecked")
		List <String> folders = Itq.from (list).
				select (new Transform <String,String> () {
					public String transform (String entry) {
						// An entry with no '=' gives -1 here, and substring(0, -1) then throws.
						// "folder=C:\Temp" yields "C:\Temp", while "file=a.txt" yields null.
						int indx = -1 ; 
						indx = entry.indexOf('=') ; 
						String type = entry.substring(0 , indx) ;
						String name = entry.substring(indx+1) ;
						return (type.equals ("file") ? null : name) ;
					} 
				}).
				where(new Transform <String,Boolean> () {
					// Removes the nulls produced for "file" entries, so only folder names reach
					// the excluded list.
					public Boolean transform (String input) { return (input != null)  ; }
				}).toList (); 
		
		ExcludedList ins = ExcludedList.getInstance () ; 
		// Setting the list and saving it happen under the instance's lock, so other code that
		// locks the same instance never sees a set-but-unsaved list.
		synchronized(ins){
			ins.setExcludedFolders(folders) ; 
			ins.save() ; 
		}
		// Runs after the save, so the reloaded exclusion filter and the reset global filters are
		// built from the new list.
		FilterManagerI filterManager = Manager.getInstance ().getCoreFactory ().getFilterManager () ; 
		filterManager.reloadExclusionsFilter () ; 
		BackupSetManagerFactory.getInstance().resetGlobalFilters (filterManager) ; 
		return true ; 
	}
}
