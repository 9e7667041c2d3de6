/*
 * Refreshes the children of one folder-like node in a Swing backup tree from the backup tree
 * service. run reads the parent's BackupTreeNode and pages its branches from the service on the
 * calling thread, then posts a diff to the event dispatch thread. There, getExistingChildNodes
 * collects what the parent shows and drops a loader dummy, the Set overload computes sorted added
 * and removed arrays, and the array overload merges them into the parent's ascending child list
 * and fires model events. The parent and tree are shared with the GUI, so every model change
 * happens inside invokeLater.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.backupselectiontree.Dummy;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.gui.backupselectiontree.LoaderDummyNode;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeSet;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionTreeI;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

public class RescanFolderListTask implements Runnable {

  private static final Logger log = Logger.getLogger(RescanFolderListTask.class);
  
  private final DefaultMutableTreeNode parent;
  private final DynamicTree<BackupTreeNode> tree;

  public RescanFolderListTask(DefaultMutableTreeNode parent, DynamicTree<BackupTreeNode> tree) {
    this.parent = parent;
    this.tree = tree;
  }

  /**
   * Returns the backup tree nodes currently shown as children of the parent and
   * removes a loader dummy node if one is present.
   * The returned set should be used to compare against the loaded set and fire the tree events
   * accordingly.
   */
  protected Set<BackupTreeNode> getExistingChildNodes() {
    // A LinkedHashSet keeps the children in their on-screen order while still letting the caller
    // take set differences.
    Set<BackupTreeNode> result = new LinkedHashSet<BackupTreeNode>();
    Enumeration<?> exist = parent.children();
    int dummyNdx = -1;
    Object dummyNode = null;    
    // The index i counts every child, dummy or not, so dummyNdx is the dummy's position among all
    // children of the parent.
    for(int i=0; exist.hasMoreElements(); ++i) {
      Object tmpNode = exist.nextElement();
      // A placeholder is recognized either as a Dummy node itself or as a tree node wrapping a
      // Dummy user object; if several appear, the last one's index and node are kept.
      if(tmpNode instanceof Dummy) {
        dummyNdx = i;
        dummyNode = tmpNode;
        continue;
      } else if(tmpNode instanceof DefaultMutableTreeNode) {
        Object tmpData = ((DefaultMutableTreeNode)tmpNode).getUserObject();
        if(tmpData instanceof Dummy) {
          dummyNdx = i;
          dummyNode = tmpNode;
          continue;          
        } else if(tmpData instanceof BackupTreeNode) {
          result.add((BackupTreeNode)tmpData);
        }
      }
    }
    // Runs only when a placeholder was seen: child 0 is removed, and the model is told, with the
    // recorded index and node as the event payload.
    if(dummyNdx >= 0) {
      parent.remove(0);
      tree.getModel().nodesWereRemoved(parent, new int[]{dummyNdx}, new Object[]{dummyNode});
    }
    return result;
  }
  
	/**
	 * Updates existing child nodes in the tree with new entries and removes any non existing entries from the tree.
	 * This method needs to be called from within the EDT.
	 * @param added new nodes to insert
	 * @param removed removed nodes to delete from the tree
	 */
	protected void updateChildNodes(BackupTreeNode[] added, BackupTreeNode[] removed) {
	  int count = parent.getChildCount();
	  int nextAdd = added.length-1; 
	  DefaultTreeModel model = tree.getModel();
	  // Walks children from last to first, so removing child i or inserting at i+1 never shifts
	  // the indices still to be visited. Both arrays must be sorted for the binary searches, and
	  // the merge stays ascending only if the existing children already are.
	  for(int i=count-1; i >= 0; --i) {
	    try {
  	  	TreeNode child = parent.getChildAt(i);
  	  	if(child instanceof DefaultMutableTreeNode) {
  	  	  Object data = ((DefaultMutableTreeNode)child).getUserObject();
  	  	  if(data instanceof BackupTreeNode) {
  	  	    BackupTreeNode node = (BackupTreeNode)data;
  	  	    // A miss returns -(insertionPoint)-1, which the next lines turn back into the
  	  	    // insertion point, the index of the first added entry greater than this child.
  	  	    int add = Arrays.binarySearch(added, node);
  	  	    if(add < 0) {
  	  	      add = (-add)-1;
  	  	    }
  	  	    // Every pending added entry at or above that point goes right after this child,
  	  	    // highest first, so they end up ascending; e.g. children [B, D] with added [A, C, E]:
  	  	    // at D the point is 2 and E goes in at index 2, at B the point is 1 and C goes in at
  	  	    // index 1, leaving A for the loop below.
  	  	    for( ; nextAdd >= add; --nextAdd) {
  	  	      if(log.isDebugEnabled()) {
  	  	        log.debug("Inserting " + added[nextAdd] + " at index " + (i+1));
  	  	      }
  	  	      model.insertNodeInto(added[nextAdd].getTreeNode(), parent, i+1);
  	  	    }
  	  	    // Removal comes after the insertions at i+1, so the child is still at index i when it
  	  	    // is dropped.
  	  	    int del = Arrays.binarySearch(removed, node);
  	  	    if(del >= 0) {
  	  	      parent.remove(i);
  	  	      tree.getModel().nodesWereRemoved(parent, new int[]{i}, new Object[]{child});
  	  	    }  	  	    
  	  	  }
  	  	}
	    } catch(Exception e) {
	      log.error("Error updating child nodes.", e);
	    }  	  
	  }
    // Entries smaller than the first child remain; inserting each at index 0 from highest to
    // lowest keeps them ascending, so A lands in front of B in the example.
    for( ; nextAdd >= 0; --nextAdd) {
      if(log.isDebugEnabled()) {
        log.debug("Inserting " + added[nextAdd] + " at index " + 0);
      }
      model.insertNodeInto(added[nextAdd].getTreeNode(), parent, 0);
    }	  
    // Expandable new nodes get a LoaderDummyNode child, so the model does not report them as
    // leaves before their own children are loaded.
    for(BackupTreeNode add : added) {
      if(!add.getAttributes().contains(NodeFlag.NOT_EXPANDABLE)) {
        model.insertNodeInto(new LoaderDummyNode(), add.getTreeNode(), 0);
      }
    }
	}	
	
  /**
   * Updates the existing child nodes and automatically sorts the data.
   * 
   * This function is thread safe.
   */
	private void updateChildNodes(final Set<BackupTreeNode> children) {
	  // The whole diff runs on the event dispatch thread, which the array overload requires; the
	  // calling thread only hands over the scanned set.
	  SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Set<BackupTreeNode> existing = getExistingChildNodes();
        Set<BackupTreeNode> removedChildren = new HashSet<BackupTreeNode>();
        removedChildren.addAll(existing);
        // removedChildren becomes existing minus scanned, and the next line turns the caller's own
        // set into scanned minus existing, changing it in place.
        removedChildren.removeAll(children);
        children.removeAll(existing);
        BackupTreeNode[] added = children.toArray(new BackupTreeNode[children.size()]);
        BackupTreeNode[] removed = removedChildren.toArray(new BackupTreeNode[removedChildren.size()]);
        // Both arrays are sorted by BackupTreeNode's natural ordering because the array overload
        // looks entries up with Arrays.binarySearch.
        Arrays.sort(added);
        Arrays.sort(removed);
        updateChildNodes(added, removed);
        tree.repaint();
      }
    });
	}
	
	/**
	 * Retrieves the current data.
	 */
	private Set<BackupTreeNode> scanBranchNodes(BackupTreeNode parentNode) throws Exception {
	  Set<BackupTreeNode> result = new HashSet<BackupTreeNode>();
	  // Each scan opens its own service session and pages through the branches with it.
	  SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
	  String session = service.getNewSession();
	  int minChunkSize = 1000;
  		while(true) {
        try {  		  
  				BackupTreeNodeSet set = service.getBranchesChunk(session, parentNode, 1000, 2000);
          BackupTreeNode[] children = set.getNodes();
          // A null node array ends the scan with whatever has been collected so far.
          if(children == null) {
            break;  
          }
          for(BackupTreeNode child : children) {
            result.add(child);
          }
          // A chunk shorter than 1000 nodes is taken as the last page; a full one means another
          // request follows after a 50 ms pause.
          if(children.length < 1000) {
            break;
          }
  		    Thread.sleep(50);
        } catch(Exception e) {
          log.error("Error scanning branch nodes.", e);
          // Rethrowing sends the failure to run, so no partial result reaches the tree.
          throw e;
        }
  		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
	  // Nothing happens unless the parent exists and holds a BackupTreeNode.
	  if(parent == null) return;
	  Object data = parent.getUserObject();
	  if(!(data instanceof BackupTreeNode)) {
	    return;
	  }
	  BackupTreeNode parentNode = (BackupTreeNode)data;
	  // Only volume, network, folder and the plugin node types are rescanned; any other type
	  // leaves the tree unchanged.
	  switch(parentNode.getNodeType()) {
	    case VOLUME:
	    case NETWORK:
	    case FOLDER:
		  case PLUGIN:
		  case PLUGIN_ITEM:
		  case PLUGIN_NODE:
		    try {
	        // The scan blocks this thread with service calls and sleeps; only the resulting diff
	        // is applied on the event dispatch thread.
	        updateChildNodes(scanBranchNodes(parentNode));
	      } catch(Exception e) {
	        log.error("Could not reload branch nodes for " + parentNode, e);
	      }
	      break;
	  }
	}

}
