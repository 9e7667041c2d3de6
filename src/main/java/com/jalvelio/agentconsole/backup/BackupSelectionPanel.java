package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentframework.gui.SelectRequestListenerI;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.beantable.CsvItem;
import com.jalvelio.util.gui.xuml.TextComponentFactoryI;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * <p>Backup selection panel interface.</p>
 */
public interface BackupSelectionPanel
{
  /**
   * Special detail panel name; indicates that the panel should contain no 
   * details.
   */
  public static final String NO_DETAIL = "*no-detail-page*";
  
  /**
   * Detail panel for the folder / file name.
   */
  public static final String FOLDER_DETAIL = File.class.getName();
  
  /**
   * Switch on completely rebuilding the GUI.
   */
  boolean REFRESH_COMPLETE_GUI = false;
  
  /**
   * <p>Determine whether the selection has changed.</p>
   * 
   * @return the changed flag.
   */
  boolean hasSelectionChanged ();

  /**
   * <p>Save the currently selected item in the selection panel.</p>
   * 
   * @throws IOException in case of IO errors. 
   */
  void saveSelection () throws IOException;

	/**
	 * <p>Set the button / menu item state when a busy window is active.</p> 
	 * <p>When a busy window is active, the appropriate operation cancel 
	 * buttons/options are enabled and all other buttons/options are disabled.
	 * </p>
	 * 
	 * @param busy indicates the state of the busy window.  A state of true 
	 * indicates the busy window is active.
	 */
	void setBusyBlocked (boolean busy);

  /**
   * <p>Display the details of a file system object.</p>
   * 
   * @param detailName the detail panel name.
   * @return the dialog page instance.
   */
  Object displayDetailPage (String detailName); 

	/**
	 * <p>Display the plugin detail page for the specified node.</p>
	 *
	 * @param node the plug-in node.
	 */
	void showPluginDetail (BackupTreeNode node);
	
  /**
   * <p>Create a backup tree node of the specified file system object.</p>
   * <p>The child node is related to the specified parent.</p>
   * 
   * @param parent the parent node.
   * @param f the file system object.
   * @return the file system object node.
   */
  BackupTreeNode createBackupNode (BackupTreeNode parent, File f);
    
  /**
   * <p>Create a backup tree node of the specified file system object.</p>
   * <p>The child node is related to the specified parent.</p>
   * 
   * @param parent the parent node.
   * @param item the file system object item.
   * @return the file system object node.
   */
  BackupTreeNode createBackupNode (BackupTreeNode parent, CsvItem item);
  
  /**
   * <p>Refresh the details of the selected item.</p>
   * 
   * @param rs the refresh type.
   */
  void refresh (DetailTableRefreshAction rs);
  
  /**
   * <p>Refresh the details of the selected item.</p>
   * 
   * @param p the tree node path.
   * @param rs the refresh type.
   */
  void refresh (TreePath p, DetailTableRefreshAction rs);

  /**
   * <p>Update the specified node with the new selection state.</p>
   * 
   * @param node the node to update.
   * @param refreshTree trigger a node refresh after updating the selection 
   * state.
   * @param refreshDetails indicates the details panel should be refreshed after 
   * updating the selection state.
   */
  void updateAffectedNodes (BackupTreeNode node, boolean refreshTree, 
      boolean refreshDetails);
  
  /**
   * <p>Get the selected backup tree node or the backup tree node that owns the
   * user object.</p>
   * 
   * @return the selected backup tree node.
   */
  BackupTreeNode getSelectedBackupTreeNode ();
  
  /**
   * <p>Get the backup tree node that owns the user object.</p>
   * 
   * @param item the file object for which to get the tree node, or a DefaultMutableTree
   * object with the user object set to a file object.
   * @return the backup tree node that contains the specified user object, or null
   * none is present in the supplied path.
   */
  BackupTreeNode getBackupNode (Object item);
  
  /**
   * <p>Run the specified task in the context of the explorer window.</p>
   * <p>The task is executed in a background thread and the task creator has to 
   * synchronize with the GUI when required.</p>
   * 
   * @param task the task to execute. 
   */
  void queueBackgroundTask (Runnable task);

  /**
   * <p>Add and activate the specified detail page.</p>
   * 
   * @param page the detail page.
   * @throws Exception when the page could not be added.
   */
  void addDetailPage (TextComponentFactoryI page) throws Exception;

  /**
   * <p>Get the detail page currently active in the GUI.</p>
   * 
   * @return the active detail page; null if none is currently active.
   */
  Object getActiveDetailPage ();
  
	/**
	 * <p>Deselect all files in the backup tree.</p>
   * <p>Optionally the selection state of the plug-in can be reset as well.</p>
	 * 
	 * @param plugin the plugin instance. If the instance is not null, the 
	 * selection state of that plug-in is also reset. 
	 */
	void deselectAll (BackupTreeNode plugin);
	
	/**
	 * <p>Get the child index of the parent node.</p>
	 * 
	 * @return the child index of the parent node.
	 */
	int getRefreshParentChildIndex ();

	/**
	 * <p>Set the  child index of the parent node.</p>
	 * 
   * @param index the child index of the parent node.
	 */
	void setRefreshParentChildIndex (int index);
	
  /**
   * <p>Remove all the plug-ins from the backup tree.</p>
   */
  void resetPlugins ();
  
  /**
   * Remove all the plug-ins from the backup tree below the given node.
   * @param parent the parent node.
   */
  void resetPlugins (javax.swing.tree.TreeNode parent);
  
  /**
   * <p>Perform a complete rebuild of the GUI.</p>
   */
	void rebuild ();
	
	/**
	 * <p>Add a UNC path to the network.</p>
	 */
	void addNetworkVolume ();
	
	/**
	 * <p>Reset the columns of the table.</p>
	 */
	void resetTableColumns ();
	
	/**
	 * <p>Reset the global filters.</p>
	 */
	void resetGlobalFilters ();
	
	/**
	 * <p>Build the filter submenu.</p>
	 *
	 * @param topMenu the menu to add the filter submenu.
	 * @param selectOnlyNode indicates the filters are added to only this node.
	 * @param nodes the nodes involved in the filter setting action.
	 * These items may have multiple filters applied that have the same name.
	 */
	void buildFilterMenu (JPopupMenu topMenu, boolean selectOnlyNode, 
		List<BackupTreeNode> nodes);
	
	/**
	 * <p>Build the filter submenu.</p>
	 *
	 * @param topMenu the menu to add the filter submenu.
	 * @param selectOnlyNode indicates the filters are added to only this node.
	 * @param nodes the node that should be updated.
	 * These items may have multiple filters applied that have the same name.
	 */
	void buildFilterMenu (JPopupMenu topMenu, boolean selectOnlyNode, 
		BackupTreeNode... nodes);
	
	/**
	 * <p>Refresh the selection details of the selected node.</p>
	 * @param refreshTree trigger a node refresh after updating the selection 
	 * state.
	 * @param refreshDetails indicates the details panel should be refreshed after 
	 * updating the selection state.
	 * @param force indicates the selection state should be refreshed irregardless whether the 
	 * selection state was previously determined.
	 */
	void refreshSelectedNode (boolean refreshTree, boolean refreshDetails, 
		boolean force);
	
	/**
	 * <p>Get the local computer node.</p>
	 * 
	 * @return the local computer node; null if the node could not be resolved.
	 */
	BackupTreeNode getComputerNode ();
	
	/**
	 * <p>Remove a UNC path to the network.</p>
	 * @param path the path of the UNC path node.
	 */
	void removeNetworkVolume (TreePath path);
	
	/**
	 * <p>Get the set of node actions supported by this GUI.</p>
	 * 
	 * @param nodes the nodes for which to get the actions.
	 * @return the node actions supported by this GUI.
	 */
	Set<NodeAction> getAllowedNodeActions (Collection<BackupTreeNode> nodes);
	
	/**
	 * <p>Build a plug-in menu.</p>
	 * 
	 * @param node any plug-in tree node.
	 * @param singleSelection indicates a single node is selected.
	 * @return the list of menu items that were added to the menu 
	 */
	List<JMenuItem> buildPluginMenu (BackupTreeNode node, boolean singleSelection);

	/**
	 * @return the active select listener for selection requests.
	 */
	SelectRequestListenerI<Selectable> getActiveSelectListener ();
}
