/*
 * Restore-tree node for one VSS writer; it keeps its component nodes in insertion order and counts
 * as checked whenever it or any component is checked.
 */
package com.jalvelio.backup5.plugin.vss;

import com.jalvelio.agentframework.plugin.todeprecate.PluginRestoreNode;

import java.util.ArrayList;
import java.util.Iterator;

public class RestoreWriterNode extends VssRestoreNode {
	
	private RestoreRootNode root;
	private ArrayList<RestoreComponentNode> components;	
	/**
	 * 
	 * @param path fake path representing this node
	 */
	public RestoreWriterNode(RestoreRootNode root, String path) {
		super(path);		
		this.root = root;
		components = new ArrayList<RestoreComponentNode>();
	}
	
	public boolean isChecked() {
		if(!super.isChecked()) return componentSelected();		
		else return true;
	}
	
	public void addComponent(RestoreComponentNode comp) {
		components.add(comp);
	}
	
	public Iterator<RestoreComponentNode> getComponents() {
		return components.iterator();
	}
		
	
	/**
	 * Returns the first component whose toString equals name. With a non-null path, the node path
	 * must also end with path, a backslash, name and a trailing backslash, e.g. path "C:\db" and
	 * name "log" need an ending of "C:\db\log\".
	 */
	public RestoreComponentNode getComponentByNameAndPath(String name, String path) {
		for(RestoreComponentNode elem : components) {
			if(elem.toString().equals(name)) {
				if(path != null) {
					if(elem.getPath().endsWith(path + "\\" + name + "\\")) return elem;
				} else return elem;
			}
		}
		return null;
	}
	
	public boolean componentSelected() {
		
		Iterator it;	    
	    for(it = components.iterator(); it.hasNext();) {
	      PluginRestoreNode child = (PluginRestoreNode)it.next();	      
	      if(child.isChecked()) return true;
	    }	    
	    return false;				
	}
}
