/*
 * Applies a selection change from a SelectRequest through the backup tree service and reports the
 * outcome back to the request on the event dispatch thread. The constructor turns the request
 * either into an array of Files for a multi-item request or into a single BackupTreeNode, and run
 * then calls the matching service method. Results are copied back onto the request's items by the
 * two responseReceived overloads, and every failure goes to requestFailed.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.BackupTreeNodeUtils;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.SelectRequest;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.FileProxy;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.selection.beantable.CsvItem;
import com.jalvelio.util.file.FileSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

public class SelectTask implements Runnable {

  protected final SelectRequest<?> request;
  
  protected final BackupTreeNode parent;
  
  protected final BackupTreeNode node;  

  protected final File[] files;

  public SelectTask(BackupSelectionPanel backupSelectionPanel, JTree tree, SelectRequest<?> request) throws Exception {
    // The tree's current selection is the parent under which nodes are built from File or CsvItem
    // items.
    this.parent = BackupTreeNodeUtils.getSelectedBackupTreeNode(tree);
    this.request = request;
    try {
      Selectable[] items = request.getItems();
      // More than one item means a multi-file request: every item must map to a File, node stays
      // null, and a folder or file tree node is turned into a File from its object path.
      if(items.length > 1) {
        this.node = null;
        List<File> files = new ArrayList<File>(items.length);
        for(Selectable item : items) {
          if(item instanceof File) {
            files.add((File)item);
          } else if(item instanceof FileProxy) {
            files.add(((FileProxy)item).getFile());
          } else if(item instanceof BackupTreeNode) {
            BackupTreeNode btnode = (BackupTreeNode)item;
            switch(btnode.getNodeType()) {
              case FOLDER:
                //fall through
              case FILE:
                files.add(new File(btnode.getObjectPath()));
                break;
              default:
                throw new Exception("Only file tree nodes allowed in muti-select: " + btnode.getNodeType());
            }
          } else {
            throw new Exception("Unknown multi item type: " + item.getClass().getName());
          }
        }
        this.files = files.toArray(new File[files.size()]);
      } else {
        // A single-item request leaves files empty, which run reads as the single-item path.
        this.files = new File[]{};
        Selectable item = request.getItem();
        if(item == null) {
          throw new Exception("Item not specied in request");
        }
        if(item instanceof BackupTreeNode) {
          this.node = (BackupTreeNode)item;            
        } else if(item instanceof File) {
          this.node = backupSelectionPanel.createBackupNode(parent, (File)item);  
        } else if(item instanceof CsvItem) {
          this.node = backupSelectionPanel.createBackupNode(parent, (CsvItem)item);          
        } else {
          throw new Exception("Unknown item type: " + item.getClass().getName());
        }
      }
    } catch(Exception e) {
      // Construction failures notify the request asynchronously and are still rethrown, so the
      // caller gets no task.
      requestFailed(e);
      throw e;
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  public void run() {
    try {
      SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
      // The multi path needs more than one file, matching the constructor's multi-item test.
      if(files != null && files.length > 1) {
        FileSet updated = service.setMultiFileSelection(new FileSet(files), request.getSelection());
        // Returned flags are copied onto the requested files before the request is told it
        // completed.
        responseReceived(updated);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            request.notifyComplete();
          }
        });
      } else {
        Selectable item = request.getItem();
        if(item == null) {
          throw new Exception("Item not specied in request");
        }
        // A File item is deselected through the node built in the constructor, while a selection
        // is sent as a new File made from its absolute path.
        if(item instanceof File) {
          if(request.deselectTree()) {
            responseReceived(service.deselect(node));        
          } else {
            //pass a plain File built from the absolute path rather than the item itself
            File f = new File(((File)item).getAbsolutePath());
            responseReceived(service.setFileSelection(f, request.getSelection()));
          }
        } else if(node != null) {
          if(request.deselectTree()) {
            responseReceived(service.deselect(node));
          } else {
            responseReceived(service.setSelection(node, request.getSelection()));
          }
        } else {
          throw new Exception("Unknown item type: " + item.getClass().getName());
        }
      }
    } catch(Exception e) {
      requestFailed(e);
    }
  }
  
  /**
   * Stores the service's flag set on the request's item and on the request, then signals
   * completion on the event dispatch thread.
   */
  protected void responseReceived(SelectionFlagSet selection) {
    request.getItem().setSelectionFlagSet(selection);
    request.setSelection(selection);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        request.notifyComplete();  
      }
    });      
  }

  /**
   * Copies per-file flag sets from the service reply onto the requested files. The reply is sorted
   * so each requested file can be found by binary search under File's path ordering. The result is
   * false if a requested file, or its match, isn't Selectable, and true when either array is
   * empty.
   */
  protected boolean responseReceived(FileSet updated) {
    File[] fupdated = updated.getFiles();        
    if(fupdated == null || fupdated.length == 0) {
      return true;
    }
    if(files == null || files.length == 0) {
      return true;
    }    
    Arrays.sort(fupdated);
    boolean result = true;
    for(File f : files) {
      if(!(f instanceof Selectable)) {
        result = false;
        continue;
      }
      int ndx = Arrays.binarySearch(fupdated, f);
      if(ndx >= 0) {
        File fu = fupdated[ndx];
        if(fu instanceof Selectable) {
          ((Selectable)f).setSelectionFlagSet(((Selectable)fu).getSelectionFlagSets());
        } else {
          result = false;
        }
      }
    }
    return result;
  }
  
  /**
   * Failure is delivered on the event dispatch thread, like every completion.
   */
  protected void requestFailed(final Exception error) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        request.notifyFail(error);
      }
    });        
  }
  
}
