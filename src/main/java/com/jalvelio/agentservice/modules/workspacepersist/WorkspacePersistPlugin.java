/*
 * Adds the workspace's backup set files to each backup's selection index and maps their stored
 * paths back to the install directory on restore. init registers a listener that, on event id 21,
 * gives the processor an index operation. When that operation runs, it lists the backup sets
 * through the backup set manager and records each set's file as a specific user include under a
 * plugin location built from the "Workspace:" prefix. On restore, getFile and getRestoreFile
 * replace that prefix with the install directory's absolute path. The stored listener field lets
 * stop remove exactly what init added.
 */
package com.jalvelio.agentservice.modules.workspacepersist;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.plugin.A5Module;
import com.jalvelio.agentframework.plugin.ModuleBase;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.IndexingPlugin;
import com.jalvelio.agentframework.plugin.todeprecate.PluginFile;
import com.jalvelio.agentframework.plugin.todeprecate.PluginRestoreNode;
import com.jalvelio.agentframework.plugin.todeprecate.RestoreTreePlugin;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

@A5Module(uid = 4096, shortName = "Workspace Persist", description = "Automatically backups the workspace")
public class WorkspacePersistPlugin extends ModuleBase implements IndexingPlugin, RestoreTreePlugin
{
  Logger log4j = Logger.getLogger(WorkspacePersistPlugin.class);
  /**
   * Holds the listener registered in init so stop can remove the same instance; it is null before
   * init and after stop.
   */
  private BackupEventListener fileCollectionHook;
  /**
   * Prefix for indexed paths; on restore it is replaced textually with the install directory's
   * absolute path.
   */
  private static final String BASE = "Workspace:";

  @Override
  public void init() throws PluginException {
    apiManager.getCoreFactory().getBackupEventDispatcher().add(fileCollectionHook = new BackupEventListener()
    {
      @Override
      public void handleBackupEvent(BackupEvent be) {
        // 21: backup started, before processing
        if (be.getId() == 21) {
          BackupProcessor processor = (BackupProcessor) be.getSource();
          // The operation is only registered here; perform runs later, whenever the processor
          // invokes it with its index store.
          processor.registerIndexOperation(new Operation<Sqlite2SelectionIndexingStore>()
          {
            @Override
            public void perform(Sqlite2SelectionIndexingStore model) {
              log4j.debug("Indexing backup set files");
              try {
                // getBackupSets yields null for any set whose lookup threw, so those are skipped.
                // An exception while listing or iterating ends the loop for all remaining sets and
                // is logged without its stack trace.
                for (BackupSetI bs : getBackupSets()) {
                  if (bs == null) continue;
                  addBackupSet(model, bs);
                }
              }
              catch (Exception e) {
                log4j.error("Unable to add backup sets to index for persistence.");
              }
            }

            private void addBackupSet(Sqlite2SelectionIndexingStore idx, BackupSetI bs) {
              try {
                // Only the name of the set's file is kept and resolved against the install
                // directory, whatever directory getFile itself points to.
                File f = new File(Files.getInstallDir(), bs.getFile().getName());
                long lastModified = f.lastModified();
                // Each set adds its own selection location with the same plugin path. lastModified
                // and length return 0 if the file does not exist, so a missing file is still
                // indexed with zero values.
                int parentId = idx.addSelectionLocation(PluginUtil.makePluginPath(BASE, WorkspacePersistPlugin.this), lastModified, null, null);
                idx.addSelectionResource(parentId, f.getName(), lastModified, f.length(), InclusionAuthority.USER, InclusionMethod.SPECIFIC_INCLUDE, null, null);
              }
              catch (Exception e) {
                // A failure for one set is logged here and does not stop the remaining sets.
                WorkspacePersistPlugin.this.log4j.error("Unable to add backup set to index " + bs.getId().getNumber() + "for persistence.");
              }
            }
          });
        }
      }
    });
  }

  public PluginFile getFile(String path, String originalPath) {
    // replace substitutes every occurrence of the prefix, not just a leading one. Example: with
    // install dir /opt/app, "Workspace:/a.xml" becomes "/opt/app/a.xml".
    return new PluginFile(path.replace(BASE, Files.getInstallDir().getAbsolutePath()), originalPath);
  }

  public PluginRestoreNode handleRestoreNode(String path, DefaultMutableTreeNode rootNode, String dbPath) {
    // Each call appends a new "Workspace" child to rootNode and returns it; path and dbPath are
    // not used.
    PluginRestoreNode res = new PluginRestoreNode("Workspace");
    rootNode.add(new DefaultMutableTreeNode(res));
    return res;
  }

  public PluginFile getRestoreFile(String path, String originalPath) {
    // Same mapping as getFile.
    return new PluginFile(path.replace(BASE, Files.getInstallDir().getAbsolutePath()), originalPath);
  }

  public boolean allowAdaptExtractPath() {
    return true;
  }

  public boolean ignoreSizeDuringIdxDiff(String path, String originalPath) {
    return false;
  }

  @Override
  public void stop() {
    // The null check makes stop do nothing before init or on a second call.
    if (fileCollectionHook != null) {
      apiManager.getCoreFactory().getBackupEventDispatcher().remove(fileCollectionHook);
      fileCollectionHook = null;
    }
  }
  
  private IterableI<BackupSetI> getBackupSets(){
    final BackupSetManagerI bsm = apiManager.getBackupSetManager();
    // Each listed id is mapped to its BackupSetI; a lookup that throws is logged and yields null,
    // which perform skips.
    IterableI<BackupSetI> res = Itq.from(bsm.listBackupSets().list()).select(new Transform<BackupSetId, BackupSetI>(){
      @Override
      public BackupSetI transform(BackupSetId input) {
        try {
          return bsm.getBackupSetI(input);
        }
        catch (Exception e) {
          log4j.error("Exception", e);
          return null;
        }
      }
    });
    return res;
  }

  public boolean supportMultipleBackupSets() {
    return true;
  }
}
