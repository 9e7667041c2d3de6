/*
 * Loads a plugin node's details through the backup tree service in a background task and streams
 * them to a DataLoadListener. The constructors chain down to a service proxy and a session handed
 * to the superclass. startChildrenLoad first fetches and parses the node's plugin metadata for the
 * EntityMetadataListener, then pulls data chunks until the service returns a blank one.
 */
package com.jalvelio.agentconsole.backup.tasks;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.backupselectiontree.AbstractRpcTableLoader;
import com.jalvelio.agentframework.gui.backupselectiontree.DataLoadListener;
import com.jalvelio.agentframework.gui.backupselectiontree.DataLoader;
import com.jalvelio.agentframework.gui.backupselectiontree.TreeNodeLoaderProxy;
import com.jalvelio.agentframework.gui.tasks.TaskFinishedCallBack;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.util.entitymeta.EntityMetadata;
import com.jalvelio.util.entitymeta.EntityMetadataEvent;
import com.jalvelio.util.entitymeta.EntityMetadataListener;
import com.jalvelio.util.text.StringUtils;

import java.text.ParseException;

import org.apache.log4j.Logger;

/*
 * This version of the tree node loader will issue requests
 * to the Agent server for loading the tree node structure.
 */
class RpcPluginDetailLoader extends AbstractRpcTableLoader<BackupTreeNode,String> {
  
  private static final Logger log = Logger.getLogger(RpcPluginDetailLoader.class);

  private final EntityMetadataListener metaListener;
  
  public RpcPluginDetailLoader(EntityMetadataListener metaListener) {
    // Without a proxy, service lookup is delegated to a TreeNodeLoaderProxy factory. A lookup
    // failure becomes an unchecked RuntimeException carrying the original stack trace, since
    // createSelectionTree declares no checked exceptions.
    this(new TreeNodeLoaderProxy(new TreeNodeLoaderProxy.Factory() {
      public SelectionTreeI createSelectionTree() throws RuntimeException {
        try {
          return Manager.getInstance().getCoreFactory().getBackupTreeService();
        } catch(Exception e) {
          RuntimeException error = new RuntimeException("Illegal state - could not get an instance of BackupTreeService", e);
          error.setStackTrace(e.getStackTrace());
          throw error;
        }        
      }
    }), metaListener);
  }
  
  public RpcPluginDetailLoader(SelectionTreeI proxy, EntityMetadataListener metaListener) {
    // A fresh session is taken from the proxy when none is supplied.
    this(proxy, proxy.getNewSession(), metaListener);
  }
  
  public RpcPluginDetailLoader(SelectionTreeI proxy, String session, EntityMetadataListener metaListener) {
    super(proxy, session, true);  
    this.metaListener = metaListener;
  }
  
  public DataLoader.Terminator startChildrenLoad(
      final BackupTreeNode parentNode, 
      final DataLoadListener<BackupTreeNode,String> listener, 
      TaskFinishedCallBack taskFinishedCallBack
      ) {
    return startTask(new Runnable() {
      public void run() {
        // The chunk requests below use the session returned by getNewSession.
        final String session = getNewSession();          
        String metaXml = proxy.getPluginMetaData(parentNode, MetaDataType.XUML);
        try {
          // Blank or missing XML yields null metadata; the listener hears the outcome either way,
          // and a parse failure is also reported as null.
          EntityMetadata metaData = 
              StringUtils.hasText(metaXml) 
                ? EntityMetadata.loadFromXml(metaXml)
                : null;
          if(metaListener != null) {
            metaListener.metaDataFound(new EntityMetadataEvent(this, metaData));
          }
        } catch(ParseException e) {
          log.error("Could not parse entity meta data \"" + metaXml + "\"", e);
          if(metaListener != null) {
            metaListener.metaDataFound(new EntityMetadataEvent(this, null));
          }
        }        
        long start = System.currentTimeMillis();
        try {
          int minChunkSize = 1000;        
          boolean empty = true;
          while(true) {              
            try {                
              long batchStart = System.currentTimeMillis();
              // Each call fetches the next chunk for this session; a non-blank string is passed on
              // as data, and a blank one ends the load.
              String result = proxy.getPluginDataChunk(session, parentNode, null);
              if(StringUtils.hasText(result)) {
                long time = System.currentTimeMillis()-batchStart;
                log.debug("Time to load plugin data chunk: " + time + "ms");
                if(listener != null) {
                  listener.addData(false, parentNode, result);
                }
                //2^x growth sequence, start with 1000
                Thread.sleep(50);                
                minChunkSize = Math.max(minChunkSize, (int)(minChunkSize*2.0));
              } else {
                if(listener != null) {
                  // The final call passes true only when at least one earlier pass ran. So an
                  // immediately blank result gives false, and one chunk followed by a blank result
                  // gives true.
                  listener.addData((!empty ? true : false), parentNode, null);
                }
                break;
              }
            } catch(InterruptedException e) {
              log.info("Terminated plugin detail loader of " + parentNode);
              break;
            } catch(Exception e) {
              log.error(e);
              try {
                Thread.sleep(2000);
              } catch(InterruptedException e1) {
                log.info("Terminated plugin detail loader of " + parentNode);
                break;
              }
            }                
            empty = false;
          }            
        } finally {
          // The total load time is logged however the loop exits.
          long time = System.currentTimeMillis()-start;
          log.debug("Time to load all plugin data: " + time + "ms");         
        }
      }
    });      
  }

  
}
