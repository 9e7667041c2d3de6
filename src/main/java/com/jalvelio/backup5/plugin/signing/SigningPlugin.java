/*
 * Backup plug-in that, around each backup, writes a list of the files found in the new index
 * database, runs an external signing executable and records that executable's output file in the
 * index. init registers with the backup event dispatcher and loads settings through Options;
 * handleBackupEvent then drives preBackup and postBackup, which share the disabled flag, the
 * configured paths and signedFile. preBackup reloads settings, selects the output's folder,
 * excludes an existing output file and attaches an indexing listener. postBackup writes the source
 * list, runs the executable, records the output as added or changed, detaches the listener and
 * re-includes the output. The order matters because postBackup and the listener read signedFile,
 * which preBackup assigns and postBackup clears.
 */
package com.jalvelio.backup5.plugin.signing;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.OldBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.cnp.IndexStateCnP;
import com.jalvelio.agentframework.index.cnp.ResourcePostBackupDiffHandler;
import com.jalvelio.agentframework.index.indexing.IndexingListener;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.index.shared.IndexRowEntryIteratorI;
import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.agentframework.plugin.PluginCatalogue;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.PluginFile;
import com.jalvelio.agentframework.plugin.todeprecate.PluginLoggerProxy;
import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.util.env.OutputGobbler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class SigningPlugin extends AbstractPlugin implements BackupEventListener {

    /**
     * log4j logger for errors outside the per-backup loggers built from the BackupProcessor.
     */
    private static Logger log = Logger.getLogger(SigningPlugin.class);
    /**
     * Set when settings are missing, empty or incomplete, or when preBackup finds no index model;
     * reloadProperties resets it to false, so each backup re-evaluates it.
     */
    private boolean disabled = false;
    private String executable;
    /**
     * Output file of the signing executable for the current backup, assigned in preBackup and set
     * to null at the end of postBackup.
     */
    private File signedFile;
    private String source;
    private String target;
    /**
     * A single listener instance is kept so the object added in preBackup is the same one removed
     * in postBackup.
     */
    private IndexingListener indexDbHook = new IndexDBHook();

    /**
     * Created by the plugin framework.
     * 
     * @param manifest the Manifest instance.     */
    public SigningPlugin (Manifest manifest) {
        super(manifest, "101");
    }

    /**
     * Initialise this plug-in.
     * 
     * @throws PluginException if something goes wrong.
     */
    @Override
    public void init() throws PluginException {
        // Registration comes before property loading, so the plug-in receives backup events even
        // when loading disables it; preBackup reloads settings on each backup anyway.
        Manager.getInstance().getCoreFactory().getBackupEventDispatcher().add(this);
        loadProperties();
    }

    /**
     * Handle backup events (the signing plug-in is a BackupEventListener).
     * Before the backup an {@link IndexingListener} is added to the {@link BackupProcessor},
     * so that the plugin can get some info from the index
     * when the backup's finished.
     * <p>
     * The listener is removed again after the backup.
     * 
     * @param be the event.
     */
    public void handleBackupEvent(BackupEvent be) {
        // 21: before the backup, 20: after the backup
        if (be.getId() == 21 || be.getId() == 20) {
            // The disabled check applies only to the post-backup event, because preBackup reloads
            // properties and recomputes disabled itself.
            if (be.getId() == 21) {
                preBackup(be);
            } else if (be.getId() == 20) {
                // When preBackup left the plug-in disabled, it returned before attaching the
                // listener, so skipping postBackup also skips a removal that is not needed.
                if (disabled) {
                    return;
                }
                postBackup(be);
            }
        }
    }

    /**
     * Remove the {@link BackupEventListener} from the events Observable when
     * the plugin is stopped.
     */
    @Override
    public void stop() {
        Manager.getInstance().getCoreFactory().getBackupEventDispatcher().remove(this);
    }

	private void addSignedFile(ResourcePostBackupDiffHandler handler, IndexStateCnP model,
		com.jalvelio.agentframework.logging.Logger logger) throws Exception {
        // Without the output file nothing is recorded in the index; the error goes through both
        // logger methods.
        if (!signedFile.exists()) {
            logger.logError("Signed file " + target + " was not found");
            logger.prlogErr("Signed file " + target + " was not found");
            return;
        }
        // An existing index entry decides between a change and an add. For example, a file signed
        // in an earlier backup is reported through fileChanged with its current length and
        // modification time.
        if (fileEntryExists(model, signedFile)) {
            handler.fileChanged(signedFile.getAbsolutePath(), signedFile.length(), signedFile.lastModified(), 
                    MetaData.empty(), ExtraData.empty());
        } else {
            handler.fileAdded(signedFile.getAbsolutePath(), signedFile.length(), signedFile.lastModified(), 
                    MetaData.empty(), ExtraData.empty());
        }
	}

	/**
	 * Looks the file up in two steps: first the id of its parent folder, then the item id by file
	 * name within that folder. The Bad or BAD sentinel at either step, or an IndexException, means
	 * no entry.
	 */
	private boolean fileEntryExists(IndexStateCnP model, File signedFile) {
        try {
            OldBackupDirectoryId dirId = OldBackupDirectoryId.create(model.queryOldDirId(signedFile.getParent()));
            if (dirId == OldBackupDirectoryId.Bad)
                return false;
            // The folder id comes back as a string and is parsed to the int that queryOldItemId is
            // called with.
            OldBackupItemId fileId = OldBackupItemId.create(model.queryOldItemId(Integer.parseInt(dirId.getId()), 
                    signedFile.getName()));
            if (fileId == OldBackupItemId.BAD)
                return false;
            return true;
        } catch (IndexException e) {
            log.error("Failed to find signed file entry.", e);
            return false;
        }
    }

	/**
	 * Rewrites the source list from scratch, one path per line, for entry types 0 and 1 from the
	 * new index database. Plug-in paths are translated through the owning TreePlugin, but only for
	 * ids in the supported set; other plug-in entries are dropped. Returns false if reading the
	 * index fails, which makes postBackup skip signing and adding.
	 */
	private boolean createSourceFile(IndexModel model, com.jalvelio.agentframework.logging.Logger logger) throws Exception {
        File sourceFile = new File(source);
        if (sourceFile.exists()) {
            boolean deleted = sourceFile.delete();
            // A failed delete is only logged; opening the PrintWriter below creates or truncates
            // the file anyway.
            if (!deleted) {
                logger.logError("Unable to delete " + sourceFile.getAbsolutePath());
            }
        } else {
            File containingDir = sourceFile.getParentFile();
            // A bare name such as signinglist.txt has no parent and resolves against the working
            // directory, so there is no folder to create.
            if (containingDir != null) {
                containingDir.mkdirs();
            }
        }
        
        // Local helper scoped to one run: it holds the supported plug-in ids and caches plug-in
        // lookups.
        class PluginEntryHelper {
            private Map<String, TreePlugin<?>> pluginMap = new HashMap<String, TreePlugin<?>>();
            private Set<String> supported = new HashSet<String>();
            
            public PluginEntryHelper() {
                // If support for a new plugin needs to be added, the supported
                // code must be added here.
                supported.add(PluginCatalogue.MSSQL.getHexUid());
                supported.add(PluginCatalogue.EXCHANGE_SIR.getHexUid());
                supported.add(PluginCatalogue.SHAREPOINT.getHexUid());
                supported.add(PluginCatalogue.MSSQL_7.getHexUid());
            }
            
            private boolean pluginIdSupported(String pluginId) {
                return supported.contains(pluginId);
            }
            
            private TreePlugin<?> getPluginInstance(String id) {
                TreePlugin<?> res = pluginMap.get(id);
                if (res == null) {
                    // Found instances are stored in pluginMap keyed by id, so later entries of the
                    // same plug-in skip the context lookup.
                    res = (TreePlugin<?>)Manager.getInstance().getContext().getPluginById(id);
                    pluginMap.put(id, res);
                }
                return res;
            }
        }
        
        PluginEntryHelper helper = new PluginEntryHelper();
        // The writer is closed in the outer finally on every path, including the early false
        // return.
        PrintWriter writer = new PrintWriter(sourceFile);
        try {
            // The iterator is closed in its own finally before the outer catch runs, so an index
            // failure mid-loop still releases it.
            IndexRowEntryIteratorI iter = model.queryStateOperations(IndexStateCnP.class).getFilesFromNewDb();
            try {
                while (iter.hasNext()) {
                   IndexRowEntryI entry = (IndexRowEntryI) iter.next();
                   switch (entry.getType()) {
                   case 0: // fall-through
                   case 1:
                       String s = entry.getName();
                       if (!PluginUtil.isPluginPath(s)) {
                           writer.println(s); 
                       } else {
                           try {
                               // split[0] is the plug-in id that decides support. split[1] is the
                               // internal path, passed with the full path to getFile; a null
                               // result writes nothing.
                               String[] split = PluginUtil.splitPluginPath(s);
                               String id = split[0];
                               if (helper.pluginIdSupported(id)) {
                                   TreePlugin<?> plugin = helper.getPluginInstance(id);
                                   // get the internal path
                                   PluginFile res = plugin.getFile(split[1], s);
                                   if (res != null) {
                                       writer.println(res.getAbsolutePath());
                                   }
                               }
                           } catch (Exception e) {
                               // A failure on one plug-in entry is logged and the loop continues
                               // with the next entry; the message names the source file, not the
                               // entry.
                               logger.logError("Unable to add plug-in path for signing: "+sourceFile.getAbsolutePath());
                           }
                       }
                       break;
                   default:
                       break;
                   }
                }
            } finally {
                iter.close();
            }
            
        } catch (Exception e) {
            // Any other failure is logged three ways and returns false, leaving whatever lines
            // were already written in the file.
            log.error(e);
            e.printStackTrace();
            logger.logError(e.getMessage());
            return false;
        } finally {
            writer.close();
        }
       
        return true;
    }

    /**
     * A FileNotFoundException disables the plug-in at once. Other exceptions are logged and leave
     * props null, which also disables it. Source and target fall back to their defaults, so the
     * final check disables only when the executable property is absent.
     */
    private void loadProperties() {
        Properties props = null;
        try {
            Options opts = new Options();
            props = opts.load();
        } catch (FileNotFoundException fnf) {
            log.info("signing.properties file not found - disabling plugin" );
            disabled = true;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
            // fall through
        }
        // An empty properties set is treated the same as no file.
        if (props == null || props.isEmpty()) {
            disabled = true;
            return;
        }
        executable = props.getProperty(Options.SIGNING_EXECUTABLE);
        source = props.getProperty(Options.SIGNING_SOURCE, Options.SIGNING_SOURCE_DEFAULT);
        target = props.getProperty(Options.SIGNING_TARGET, Options.SIGNING_TARGET_DEFAULT);
        if (executable == null || source == null || target == null) {
            disabled = true;
        }
    }

    /**
     * errMsg is updated before each step, so an exception is reported with the step that failed;
     * for example, one from signSourceFile is logged as "Error invoking signing tool: <message>".
     * A false return from createSourceFile skips signing and adding without a warning. Listener
     * removal and re-inclusion come after the try block, so they run whether or not the earlier
     * steps failed.
     */
    private void postBackup(BackupEvent be) {
        BackupProcessor bp = (BackupProcessor)be.getSource();
        ResourcePostBackupDiffHandler handler = bp.getPostBackupIndexUpdater();
        IndexModel model = bp.getIndexModel();
        // The proxy wraps the processor's logger for this plug-in, and the same proxy is passed to
        // all three steps.
        com.jalvelio.agentframework.logging.Logger logger = new PluginLoggerProxy(bp.getLogger(), this);
        String errMsg = "Error creating signing source file";
        try {
            if (createSourceFile(model, logger)) {
                errMsg = "Error invoking signing tool";
                signSourceFile(logger);
                
                errMsg = "Error adding signed file to backup";
                addSignedFile(handler, model.queryStateOperations(IndexStateCnP.class), logger);
            }
        } catch (Exception e) {
            String s = errMsg + ": " + e.getMessage();
            logger.logWarning(s);
            logger.prlogWarn(s);
        }
        
        // Remove the index db hook.
        bp.getIndexingObservable().remove(indexDbHook);
        
        // Include the signed file in the selection again.
        try {
        	// The output file excluded in preBackup is included again after addSignedFile has
        	// recorded it; failures here are only logged.
        	if (signedFile.exists()) {
	            SelectionHelper h = new SelectionHelper();
	            h.includeFile(signedFile);
        	}
        } catch (Exception e) {
            log.error(e);
        }
        // The listener was removed above, before signedFile is cleared.
        signedFile = null; // Reset, since we've reached the end.
    }

    /**
     * Each early return leaves disabled set so postBackup is skipped. A selection failure is the
     * exception: it is only logged, and the run continues.
     */
    private void preBackup(BackupEvent be) {
        BackupProcessor bp = (BackupProcessor)be.getSource();
        PluginLogger logger = new PluginLogger(getMetaInfo(), bp.getLogger(), bp.getBackupStats().backupAnalysis, "signing");

        // Reloading on every backup lets edits to the properties file take effect without
        // restarting the plug-in.
        reloadProperties(); // Reloads properties if possible.
        if (disabled) {
            logger.logError("Signing properties are incomplete - please ensure "
                     +Options.SIGNING_FILENAME+" has been configured");
            logger.logError("Signing plugin will be disabled");
            return;
        }
        logger.logInfo("Signing executable: "+executable);
        logger.logInfo("Source file: "+source);
        logger.logInfo("Signed target file: "+target);
        signedFile = new File(target);
        // A bare target such as signedfile.txt has no parent; the absolute path gives it the
        // working directory as parent, so signedLocation below is not null.
        if (signedFile.getParent() == null) { // Just do an absolute ...
            signedFile = new File(signedFile.getAbsolutePath());
        }
        File signedLocation = signedFile.getParentFile();
        try {
            SelectionHelper h = new SelectionHelper();
            h.includeFolder(signedLocation);
            if (signedFile.exists()) {
                // The existing output is excluded while its folder is included, so the normal pass
                // skips the old copy; postBackup records the new file through the index updater
                // and includes it again.
                h.excludeFile(signedFile); // Exclude the file first ...
                // we'll include it later, once the file's been backed up.
            }
        } catch (Exception e) {
            String s = "Unable to include signed file location: "+signedLocation.getAbsolutePath();
            logger.logError(s);
        }
        
        IndexModel model = bp.getIndexModel();
        // Without an index model postBackup could neither list files nor record the output, so the
        // plug-in is disabled for this backup and the listener is not attached.
        if (model == null) {
            logger.logError("Index database unavailable - can't access for signing process");
            disabled = true;
            return;
        }
        // Add an index db hook. The hook will be used to "resolve" (i.e. do something
        // with) a file prior to updating the index db.
        bp.getIndexingObservable().add(indexDbHook);
    }

    /**
     * disabled is cleared first because loadProperties only ever sets it to true.
     */
    private void reloadProperties() {
        disabled = false;
        loadProperties();
    }

    /**
     * Runs the executable string through Runtime.exec, which splits it on whitespace into command
     * and arguments, hands the process to OutputGobbler and blocks until it exits. A non-zero exit
     * code is only a warning and does not stop postBackup from adding the output file.
     */
    private void signSourceFile(com.jalvelio.agentframework.logging.Logger logger) throws Exception {
        if (executable != null) {
            logger.prlog("Invoking signing tool");

            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(executable);
            logger.logInfo("Executing ["+executable+"]");
            OutputGobbler.startGobblingOutput(process);
            int rc = process.waitFor();
            if (rc == 0) {
                logger.logInfo("Signing process ended with return code "+rc);
            } else {
                logger.logWarning("Signing process ended with return code "+rc);
            }
        } else {
            logger.logError("Executable not set");
        }
        
    }

    /**
     * Attached only between preBackup and postBackup. Every callback returns 0 except the two
     * removal callbacks, which return 4 when the entry is the signed file or its folder;
     * comparisons ignore case.
     */
    private class IndexDBHook implements IndexingListener {
        /** Returns 0. */
        public int added(String filename) {
            return 0;
        }

        /** Returns 0. */
        public int changed(IndexRowEntryI oldEntry, String dir_id) {
            return 0;
        }

        /** Returns 4 for the signed file, otherwise 0. */
        public int removedFile(IndexRowEntryI oldEntry) {
            if (oldEntry.getName().equalsIgnoreCase(signedFile.getAbsolutePath())) {
                return 4;
            }
            return 0;
        }

        /** Returns 0. */
        public int restingDir(IndexRowEntryI oldEntry) {
            return 0;
        }

        /** Returns 0. */
        public int restingFile(IndexRowEntryI oldEntry, String dir_id) {
            return 0;
        }

        /** Returns 4 for the signed file's folder, otherwise 0. */
        public int removedDir(String dirName) {
            // The folder name is expected with a trailing separator; for example, with signedFile
            // /data/out/signedfile.txt, only "/data/out/" in any letter case returns 4.
            if (dirName.equalsIgnoreCase(signedFile.getParent()+File.separatorChar)) {
                return 4;
            }
            return 0;
        }
        
    }

	/**
	 * Reports support for multiple backup sets; in service mode the selection changes made through
	 * SelectionHelper go to whichever backup set is active at that moment.
	 */
	public boolean supportMultipleBackupSets() {
		return true;
	}

    
	
}
