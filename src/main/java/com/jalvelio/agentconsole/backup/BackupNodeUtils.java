package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.file.FileUtils;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * <p>Backup tree node utility methods.</p>
 */
public class BackupNodeUtils
{
  private static final Logger log = Logger.getLogger(BackupNodeUtils.class);
 
  /*
   * Hidden constructor.
   */
  private BackupNodeUtils () 
  {
  }
  
  /**
   * <p>Determine the backup tree node type of an item.</p>
   * 
   * @param item the backup tree node item.
   * @return the node type of the item.
   * @throws IllegalArgumentException if the node type of the item cannot
   * be determines.
   */
  public static BackupTreeNodeType getItemType (Object item) 
  {
    // A null item has no type; callers get an IllegalArgumentException rather than a null type.
    if (item == null) {
      throw new IllegalArgumentException("Item argument is required");
    }
    // Unwrap a path to its last component first, then a Swing tree node to its user object. This
    // way a path, a node or the bare object all resolve the same way.
    if (item instanceof TreePath) {
      item = ((TreePath)item).getLastPathComponent();
    }
    if (item instanceof DefaultMutableTreeNode) {
      item = ((DefaultMutableTreeNode)item).getUserObject();
    }
    
    BackupTreeNodeType nodetype;
    // Type markers and selection nodes carry their own type. Plug-ins and files are classified by
    // their kind.
    if (item instanceof BackupTreeNodeType) {
      nodetype = (BackupTreeNodeType)item;
      item = null;
    } else if (item instanceof SelectionNode) {
      nodetype = ((SelectionNode)item).getNodeType();
      item = null;
    } else if (item instanceof Plugin) {
      nodetype = BackupTreeNodeType.PLUGIN;
    } else if (item instanceof File) {
      if (((File)item).isDirectory()) {
        if (FileUtils.isVolume(((File)item).getAbsolutePath())) {
          nodetype = BackupTreeNodeType.VOLUME;
        } else {
          nodetype = BackupTreeNodeType.FOLDER;
        }
      } else {
        nodetype = BackupTreeNodeType.FILE;
      }
    } else {
      // Any other item kind is rejected rather than mapped to a default type.
      throw new IllegalArgumentException("Could not determine item type from " 
        + item.getClass().getName());
    }

    return nodetype;
  }
    
  /**
   * <p>Get the backup tree node or file system object.</p>
   * <p>If the item passed is a container object (i.e. a backup tree node) the
   * contained item (user object) is returned.</p>
   * @param item the backup tree node or file system object.
   * @return the file system object.
   */
  public static Object getItemObject (Object item)
  {
    // A type marker is its own object and a BackupTreeNode yields its wrapped object. Anything
    // else, including null, is passed through unchanged.
    if (item instanceof BackupTreeNodeType) {
      return item;
    }
    
    if (item instanceof BackupTreeNode) {
      return ((BackupTreeNode)item).getObject();
    }

    return item;
  }
  
  /**
   * <p>Determine whether an item represents a file on the file system.</p>
   * @param item the item to check.
   * @return true if the item represents a file on the file system, false if 
   * otherwise.
   */
  public static boolean isFile (Object item)
  {
    // Types that are not file system objects return false before the file is inspected. A File
    // that no longer exists also ends up false.
    BackupTreeNodeType nodetype = getItemType(item);
    if (nodetype != null && nodetype.isFileSystemObject()== false) {
      return false;
    }

    item = getItemObject(item);
    if (item instanceof File) {
      return ((File)item).isFile();
    }
    
    return false;
  }
  
  /**
   * <p>Determine whether an item represents a folder on the file system.</p>
   * <p>A folder object is also a 'volume'</p>
   * @param item the item to check.
   * @return true if the item represents a folder on the file system, 
   * false if otherwise.
   */
  public static boolean isFolder (Object item)
  {
    // FOLDER is accepted from the type alone, while FILE and VOLUME are rechecked against the file
    // system.
    switch (getItemType(item)) {
    case FILE:
    case VOLUME:
      item = getItemObject(item);
      if (item instanceof File) {
        return ((File)item).isDirectory();
      }
      return false;
    case FOLDER:
      return true;
    default:
      // Do nothing
    }
    
    return false;
  }
  
  /**
   * <p>Determine whether an item represents a plug-in.</p>
   * @param item the item to check.
   * @return true if the item represents a plug-in.
   */
  public static boolean isPlugin (Object item)
  {
    // Both the node type and the wrapped object must agree that this is a plug-in.
    BackupTreeNodeType nodetype = getItemType(item);
    if (nodetype != BackupTreeNodeType.PLUGIN) {
      return false;
    }
    item = getItemObject(item);
    return (item instanceof Plugin);    
  }
  
  /**
   * <p>Get the plug-in instance for a node.</p>
   * @param node the node for which to get the plugin.
   * @return the plug-in instance if the node is part of a plug-in or one of its 
   * ancestors; null if otherwise.
   */
  public static Plugin getPlugin (BackupTreeNode node)
  {
    // Only PLUGIN and PLUGIN_NODE nodes can resolve a plug-in; PLUGIN_ITEM nodes return null here.
    BackupTreeNodeType t = node.getNodeType();
    if (t != BackupTreeNodeType.PLUGIN && t != BackupTreeNodeType.PLUGIN_NODE) {
      return null;
    }
    
    // The root of the plug-in has the UID stored, so find the first node that 
    // has the UID
    String id = null;
    // The walk stops at the first node with a non-null plug-in ID and does not check node types on
    // the way up.
    while (node != null && id == null) {
      id = node.getPluginID(); // plugin id
      node = node.getParent();
    }
    if (id == null) {
      return null;
    }
    
    // UID set in the root node of plug-in
    try {
      return Manager.getInstance().getPluginByUID(id);
    } catch (Exception e) {
      // A failed lookup is logged and reported as null, the same as a missing ID.
      log.error("Could not get plug-in instance: " + e.getMessage(), e);
    }
    
    return null;
  }
    
  /**
   * <p>Get the plug-in node level of the specified node.</p>
   * @param node the node for which to determine the node level.
   * @return the node level if the node is part of a plug-in or its ancestors; 
   * -1 if not part of a plugin.
   */
  public static int getPluginNodeLevel (BackupTreeNode node)
  {
    // Counts consecutive plug-in nodes upward, minus one. A PLUGIN_NODE under a PLUGIN under a
    // folder gives 1, a lone PLUGIN gives 0, and any other node or null gives -1.
    int i = -1;
    while (node != null) {
      BackupTreeNodeType t = node.getNodeType();
      if (t == BackupTreeNodeType.PLUGIN 
          || t == BackupTreeNodeType.PLUGIN_NODE) {
        i++;
        node = node.getParent();
      } else {
        break;
      }
    }
    return i;
  }
  
  /**
   * <p>Test whether an object is a plug-in node.</p>
   * @param item the item to check.
   * @return true if the object is one of the plugin node types.
   */
  public static boolean isPluginNode (Object item)
  {
    // PLUGIN_ITEM counts as a plug-in node here, unlike in getPlugin and getPluginNodeLevel.
    switch (getItemType(item)) {
    case PLUGIN:
    case PLUGIN_NODE:
    case PLUGIN_ITEM:
      return true;
    default:
      return false;
    }
  }
}
