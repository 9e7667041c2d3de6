/*
 * Mirrors one part of the active backup set's file-system selection tree as a tree of path-element
 * nodes, with each node recording the user's include and exclude marks and name-filter patterns.
 * buildFromBackupSet looks up the starting node by path and copies it and all its descendants
 * through a recursive local builder. Each node keeps only its first child and its next sibling,
 * and addChild grows that chain at its tail so children keep their insertion order. print walks
 * the same links depth-first to dump the tree.
 */
package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NamedFileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.text.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SelectionSearchTreeNode {
	private final String pathElement ; 
	/**
	 * Links the nodes that share a parent into a singly linked list; null marks the last sibling.
	 */
	private SelectionSearchTreeNode nextSibling = null ;
	/**
	 * First child only; the other children are reached through that child's nextSibling chain.
	 */
	private SelectionSearchTreeNode leftChild = null ; 
	private boolean userFullPathIncluded ;
	private boolean userFullPathExcluded ;
	private boolean hasUserExclusionNameFilters ;
	private boolean hasUserInclusionNameFilters ;
	/**
	 * Both filter arrays start out empty, and buildFromBackupSet replaces them only when the
	 * source node has a rules list.
	 */
	private String  userExclusionNameFilters [] = new String [] {} ;
	private String  userInclusionNameFilters [] = new String [] {} ;
	private boolean profiledExcluded ;
	private boolean profiledIncluded ;
	boolean isFolder ;
	boolean isLeaf ;
	
	public SelectionSearchTreeNode (String pathElement) { this.pathElement = pathElement; } ;
	
	
	
	
	@Override
	public String toString () {
		StringBuilder b = new StringBuilder () ;
		b.append(pathElement).append(": [");
		if (userFullPathIncluded) b.append(" UserIncluded " );
		if (userFullPathExcluded) b.append(" UserExcluded " );
		if (profiledIncluded) b.append (" ProfileIncluded ") ;
		if (profiledExcluded) b.append(" ProfileExcluded ") ;
		// Only added when the flag is set, so a node with no filters prints just its marks inside
		// the brackets.
		if (hasUserInclusionNameFilters) {
			b.append(" InclusionFilters:").
				append(Shortcuts.$$(userInclusionNameFilters).concat(",")).
				append(' ') ;
		}
		if (hasUserExclusionNameFilters) {
			b.append(" ExclusionFilters:").
				append(Shortcuts.$$(userExclusionNameFilters).concat(",")).
				append(' ') ;
		}
		b.append (']');
		return b.toString() ;
	
	}
	
	public void print () {
		// Recursion goes down to the first child at level+1 and across to the next sibling at the
		// same level, so a root prints with one leading space and its children with two.
		class Sub {
			public void printNode (SelectionSearchTreeNode node, int level) {
				if (node == null) return ;
				StringBuilder b = new StringBuilder (level) ;
				for (int i=0;i<level; ++i) b.append(' ') ; 
				b.append(' ').append(node.toString());
				System.out.println(b.toString());
				printNode (node.leftChild,level+1);
				printNode (node.nextSibling,level);
			}
		} 
		new Sub ().printNode (this, 0);
	}
	
	/** Adds a child to the current SelectionSearchTreeNode **/
	
	public SelectionSearchTreeNode addChild (SelectionSearchTreeNode am,SelectionSearchTreeNode...more) {
		// A null first argument is skipped and also returned, while any extra nodes are still
		// appended.
		if (am != null) {
			if (leftChild == null) leftChild = am ;
			else { 
				SelectionSearchTreeNode n = leftChild ; 
				SelectionSearchTreeNode n2 ; 
				while ( (n2=n.nextSibling) != null) n=n2 ;  
				n.nextSibling = am ; 
			}
		}
		// Each extra node goes through the single-node path one at a time, landing after the first
		// argument in the order given.
		if (more != null) for (SelectionSearchTreeNode node : more) addChild (node) ;
		return am ;
	}
	
	public SelectionSearchTreeNode addChild (String pathElem , String...more) {
		// Returns only the node for the first name; the nodes for the extra names are added but
		// not returned.
		SelectionSearchTreeNode res = addChild (new SelectionSearchTreeNode(pathElem)) ;
		if (more != null) for (String s : more) addChild (s) ;
		return res ;  
	}
	
	/**
	 * Returns null when the path has no selection node. Any failure during lookup or copying is
	 * rethrown as a RuntimeException that carries only the original message.
	 */
	public static SelectionSearchTreeNode buildFromBackupSet (String pathToNode) {
		try {
			BackupSetI b = BackupSetManagerFactory.getInstance().getActiveBackupSet() ;
			FileSystemNode fNode = b.findFileSystemSelectionNode(pathToNode, false, false); 
			if (fNode == null) return null ;
			class Sub {
				SelectionSearchTreeNode build (FileSystemNode node) {
					// Trailing backslashes are removed from the name, so "Users\" becomes "Users".
					SelectionSearchTreeNode result = new SelectionSearchTreeNode(StringUtils.trimTrailing(node.getName(),'\\')) ; 
					SelectionFlagSet flags = node.getSelectionFlagSets() ; 
					if (flags != null) {
						// The user marks are read only when the node has a flag set; otherwise
						// both stay false.
						result.userFullPathExcluded = flags.contains (new NodeFlag [] { NodeFlag.PERSISTENT , NodeFlag.EXCLUDED , NodeFlag.USER }) ; 
						result.userFullPathIncluded = flags.contains (new NodeFlag [] { NodeFlag.PERSISTENT , NodeFlag.INCLUDED , NodeFlag.USER }) ; 
						List <SelectionRule> filters = node.getRulesList() ;
						if (filters != null) {
							List <String> includefiltersAsStrings = new LinkedList<String> () ;
							List <String> excludefiltersAsStrings = new LinkedList<String> () ; 
							for (SelectionRule filter : filters) {
								// Only named-file rules become filter patterns, and other rule
								// types are ignored.
								if (filter instanceof NamedFileSelectionRule) {
									String spec = filter.getDefinition() ; 
									Set <NodeFlag> sel = filter.getSelectionFlags () ;
									// A rule counts as an exclusion only if its flag set exists
									// and contains EXCLUDED. Every other named rule, including one
									// with null flags, counts as an inclusion.
									boolean excludeFilter = (sel != null && sel.contains (NodeFlag.EXCLUDED)) ; 
									// One definition can hold several patterns separated by ';',
									// so "*.tmp;*.bak" adds two entries.
									for (String s : StringUtils.tokenizeToStringArray (spec, ";")) {
										if (excludeFilter) excludefiltersAsStrings.add(s) ; 
										else includefiltersAsStrings.add(s) ;
									}
								}
							}
							result.hasUserInclusionNameFilters = includefiltersAsStrings.size() > 0 ; 
							result.hasUserExclusionNameFilters = excludefiltersAsStrings.size() >0 ;
							result.userInclusionNameFilters = includefiltersAsStrings.toArray(new String [0] ) ;
							result.userExclusionNameFilters = excludefiltersAsStrings.toArray(new String [0] ) ; 
						}
					}
					IterableI <FileSystemNode> sChildren = Itq.from (node.getChildrenList()).cast(FileSystemNode.class); 
					// Children are copied depth-first, and addChild keeps them in the order the
					// source list gives.
					for (FileSystemNode f : sChildren) result.addChild(build (f)) ; 
					return result ;
				}
			}
			return new Sub ().build(fNode) ; 
		}
		catch (Exception e) { throw new RuntimeException (e.getMessage()); }
	}
	
	public String getPathElement() {
		return pathElement;
	}

	public SelectionSearchTreeNode getNextSibling() {
		return nextSibling;
	}

	public SelectionSearchTreeNode getLeftChild() {
		return leftChild;
	}

	public boolean isUserFullPathIncluded() {
		return userFullPathIncluded;
	}

	public boolean isUserFullPathExcluded() {
		return userFullPathExcluded;
	}

	
	public boolean hasUserExclusionNameFilters() {
		return hasUserExclusionNameFilters;
	}

	public boolean hasUserInclusionNameFilters() {
		return hasUserInclusionNameFilters;
	}

	public String[] getUserExclusionNameFilters() {
		return userExclusionNameFilters;
	}

	public String[] getUserInclusionNameFilters() {
		return userInclusionNameFilters;
	}

	public boolean isProfiledExcluded() {
		return profiledExcluded;
	}

	public boolean isProfiledIncluded() {
		return profiledIncluded;
	}
	
}
