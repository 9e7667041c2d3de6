package com.jalvelio.backup5.plugin.vss;

import com.jalvelio.agentframework.util.Shortcuts;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Root node of the VSS restore, holding the writer nodes.
 */
public class RestoreRootNode extends VssRestoreNode {
    
    private ArrayList<RestoreWriterNode> children = Shortcuts.$newArrayList();    
    /**
     * 
     * @param path the fake path for this node
     */
    public RestoreRootNode(String path) {
        super(path);
    }
    
    /**
     * The root counts as selected if it is checked itself or any writer or component below it is.
     */
    public boolean isChecked() {
    	if(!super.isChecked()) {
    		return childHasSelection();    		
    	} else return true;
    }          
    
    /**
     * 
     * @param child writer node to add
     */
    public void addChild(RestoreWriterNode child) {
        children.add(child); 
    }      
    
    /**
     * 
     * @return iterator over the writer nodes
     */
    public Iterator<RestoreWriterNode> getWriters() {
        return children.iterator();
    }        
    
    /**
     * 
     * @param name
     * @return writer node with this name, or null
     */
    public RestoreWriterNode findWriterByName(String name) {
        // Matches on toString(); with duplicate names the first writer added wins, and null means
        // no match.
        for(int i = 0; i < children.size(); i++) {
            RestoreWriterNode info = children.get(i);
            if(info.toString().equals(name)) return info;
        }
        return null;
    }
    
    /**
     * True on the first checked writer or the first writer with a checked component; false for no
     * writers.
     */
    public boolean childHasSelection() {
    	Iterator<RestoreWriterNode> it = children.iterator();
    	while(it.hasNext()) {
    		RestoreWriterNode writer = it.next();
    		if(writer.isChecked()) return true;
    		if(writer.componentSelected()) return true;
    	}    	
    	return false;
    }
    
}
