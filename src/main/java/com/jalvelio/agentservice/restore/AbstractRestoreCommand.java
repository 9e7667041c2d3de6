/*
 * Restores the files of a backup set to their original locations, to an alternate extraction path,
 * or into virtual file systems that plugins provide. Construction reads the active backup set and
 * user settings; doCommand then logs the start, may request the Windows restore privilege,
 * extracts snapshot dumps through extractFromSnapshot, and calls the subclass's performRestore.
 * After that it closes every plugin target gathered in toClose and removes the temporary restore
 * directory unless direct decompression is on. Subclasses use extractReceived and moveFile to
 * place data already received into restoreTmp, and restoreDirectories to recreate folders. All
 * writing paths share checkOverwrite, whose "overwrite all" and "skip all" answers persist for the
 * rest of the run through options.overwrite and skipAll.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.os.win32.EncryptedFileOutputStream;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.PluginFile;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.FileRestoreLocationSupport;
import com.jalvelio.agentframework.restore.RestoreCommandI;
import com.jalvelio.agentframework.restore.RestoreFileCallback;
import com.jalvelio.agentframework.restore.RestoreSet;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.restore.RestoreSetSnapshotDumpEntry;
import com.jalvelio.agentframework.restore.RestoreTargetVfs;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.settings.BackupApiSetting;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.RunnerMessenger;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDump;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDumpFileAccessor;
import com.jalvelio.agentservice.snapshotbackup.SnapshotEntry;
import com.jalvelio.agentservice.util.BackupUtils;
import com.jalvelio.util.file.CreateDirFailedException;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.file.nativefs.SymLink;
import com.jalvelio.util.file.nativefs.mac.MacBackupOutputStream;
import com.jalvelio.util.file.nativefs.win32.BackupOutputStream;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.constructs.ex.ExOperation;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.FormatUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for restore commands; a subclass supplies performRestore, which doCommand calls once
 * any snapshot dumps have been extracted.
 */
abstract class AbstractRestoreCommand extends SimpleLbpCommand implements RestoreCommandI {
   private final Logger log4j = Logger.getLogger(AbstractRestoreCommand.class);
   protected final BackupSetId backupSetID;
   protected final BackupSetI backupSet;
   /**
    * Loaded from RESTORE_HOT_DECOMPRESS; when true, doCommand logs the direct-restore message and
    * leaves restoreTmp in place at the end instead of deleting it.
    */
   protected boolean restoreDirect = false;
   protected boolean skipped = false;
   protected ExtractOptions options;
   protected final File restoreTmp;
   protected int connectionDelay;
   protected RestoreSet restoreSet;
   protected boolean requestWithNameHashes;
   /**
    * Set once the user answers "skip all" in checkOverwrite; from then on every existing target is
    * skipped without calling the callback again.
    */
   protected boolean skipAll;
   protected final RestoreFileCallback callback;
   /**
    * True when options.extractpath is empty, so files go back to their original paths and
    * restoreDirectories does not require options.recurse.
    */
   protected boolean original;
   /**
    * Plugin restore targets used during extraction, closed together at the end of doCommand; being
    * a set, a target added for many entries is closed only once, in the order first added.
    */
   protected Set<Closeable> toClose;
   protected boolean useBackupApi;
   /**
    * False for the constructor that takes a RestoreSet, true for the other; when true,
    * extractReceived also writes each restored file name to the progress log.
    */
   private final boolean pushRestore;
   /**
    * One 8 KiB buffer reused by every copyStreams call of this command.
    */
   private byte[] buf;
   private RunContextI context;

   /**
    * The backup set ID comes from the given restore set, resolved against the active backup set.
    * init runs before options and callback are assigned, so it must not depend on them.
    */
   protected AbstractRestoreCommand(BackupSetId backupSetID, ExtractOptions options, RestoreSet restoreFileMap, RestoreFileCallback callback, PasswordRequestor requestor) {
      super(6, requestor);
      this.requestWithNameHashes = false;
      this.skipAll = false;
      this.original = false;
      this.toClose = new LinkedHashSet();
      this.useBackupApi = false;
      this.buf = new byte[8192];
      this.restoreTmp = Files.getFile(Files.RESTORE_DIR);
      this.backupSet = getActiveBackupSet();
      this.backupSetID = restoreFileMap.getBackupSetId(this.backupSet, BackupSetIdUtils.getDefaultInstance());
      this.init();
      this.options = options;
      this.callback = callback;
      this.restoreSet = restoreFileMap;
      this.pushRestore = false;
   }

   /**
    * No restore set is taken here, so restoreSet stays null and someSelected reports nothing
    * selected unless a subclass assigns it. The ID is derived from the active backup set through
    * getBackupSetID, with the default instance as fallback.
    */
   protected AbstractRestoreCommand(BackupSetId backupSet, ExtractOptions options, RestoreFileCallback callback, PasswordRequestor requestor) {
      super(6, requestor);
      this.requestWithNameHashes = false;
      this.skipAll = false;
      this.original = false;
      this.toClose = new LinkedHashSet();
      this.useBackupApi = false;
      this.buf = new byte[8192];
      this.restoreTmp = Files.getFile(Files.RESTORE_DIR);
      this.backupSet = getActiveBackupSet();
      this.backupSetID = getBackupSetID(this.backupSet, BackupSetIdUtils.getDefaultInstance());
      this.init();
      this.options = options;
      this.callback = callback;
      this.pushRestore = true;
   }

   /**
    * Reads the retry delay, direct-decompress and backup-API flags from user settings, sets error
    * to -1 and caches the run context that restoreDirectories uses to look up plugins.
    */
   private void init() {
      UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
      this.connectionDelay = UserSetting.CONNECTION_RETRIES_DELAY.getInt(settings);
      this.restoreDirect = UserSetting.RESTORE_HOT_DECOMPRESS.getBoolean(settings);
      this.useBackupApi = UserSetting.BACKUP_ENABLE_BACKUPAPI.getBoolean(settings);
      this.error = -1;
      this.context = BackupCoreFactory.getContext();
   }

   protected abstract void performRestore() throws InterruptedException;

   /**
    * A null restore set counts as nothing selected, which makes doCommand log "No files selected"
    * and do no restore work.
    */
   protected boolean someSelected() {
      return this.restoreSet == null ? false : this.restoreSet.anySelected();
   }

   public IterableI<Date> getRestoreDates() {
      return this.restoreSet.getRestoreDates();
   }

   /**
    * Maps each restore date to a file in DB_DIR named after the date's epoch milliseconds; a date
    * whose getTime() is 123456 maps to "123456.db".
    */
   public IterableI<File> getRestoreIndexDbs() {
      final File dbDir = Files.getFile(Files.DB_DIR);
      return this.getRestoreDates().select(new Transform<Date, File>() {
         public File transform(Date input) {
            return new File(dbDir, input.getTime() + ".db");
         }
      });
   }

   public void setRequestWithNameHashes(boolean value) {
      this.requestWithNameHashes = value;
   }

   /**
    * Any failure to load the active set is logged and the default backup set is returned instead,
    * so construction does not fail on it.
    */
   private static BackupSetI getActiveBackupSet() {
      BackupSetId setID = BackupSetManagerFactory.getInstance().getActiveBackupSetID();

      try {
         return BackupSetManagerFactory.getInstance().getBackupSet(setID);
      } catch (Exception e) {
         Logger.getLogger(AbstractRestoreCommand.class).error("Failed to get backup set " + setID, e);
         return BackupSetManagerFactory.getInstance().getDefaultBackupSet();
      }
   }

   public ExtractOptions getOptions() {
      return this.options;
   }

   /**
    * Runs the whole restore: snapshot dumps first, then performRestore, then closing of plugin
    * targets and removal of the temporary directory. The RestoreRunnerMessenger is closed in the
    * finally block on every exit path.
    */
   public void doCommand() throws InterruptedException {
      String backupApiStr = BackupApiSetting.getAsStr(true);
      DateFormat longformat = FormatUtils.getLongDateFormat();
      this.logger.logInfo(longformat.format(new Date()) + " -" + AppGlobals.APPVERSION + "-" + AppGlobals.BUILD_NUMBER + backupApiStr + " : " + this.messages.getString("PR_D_Beginning_restore"));
      if (!this.someSelected()) {
         this.logger.prlog(this.messages.getString("No_files_selected"));
         this.logger.logInfo(this.messages.getString("No_files_selected"));
      } else {
         RestoreRunnerMessenger ignored = new RestoreRunnerMessenger(new RunnerMessenger(AppLocale.getCurrent().getMainRes(), BackupCoreFactory.getUserSettingsManager()));
         Throwable e = null;

         try {
            BackupCoreFactory.getBackupEventDispatcher().fireProgressEvent(new BackupEvent(this, 16, this.backupSet));
            // The restore privilege is requested only on Windows, and only in the server edition
            // or when the backup API is enabled; failing to get it is logged as a warning and the
            // restore continues.
            if (OperatingSystem.isWindows() && (Manager.isServerEdition() || this.useBackupApi)) {
               try {
                  BackupApi.setPrivilege("SeRestorePrivilege", true);
               } catch (Exception e1) {
                  this.logger.logWarning(this.messages.getString("R_C_Failed_acquire_privileges") + ":" + e1.getMessage());
                  this.logger.prlogWarn(this.messages.getString("R_C_Failed_acquire_privileges") + ":" + e1.getMessage());
               }
            }

            // An empty extract path selects restore to original locations for every later step.
            if (this.options.extractpath.equals("")) {
               this.original = true;
            }

            // restoreTmp is created up front, since received data is read from there by hash name.
            this.restoreTmp.mkdirs();
            MessageFormat mformat = new MessageFormat("");
            String msg;
            if (this.restoreDirect) {
               mformat.applyPattern(this.messages.getString("PR_D_Restoring_direct"));
               msg = mformat.format(new Object[]{this.restoreTmp.getAbsolutePath()});
               this.logger.logInfo(msg);
               this.logger.prlog(msg);
            } else {
               mformat.applyPattern(this.messages.getString("PR_D_Temporary_storage_TEMPLATE"));
               msg = mformat.format(new Object[]{this.restoreTmp.getAbsolutePath()});
               this.logger.logInfo(msg);
               this.logger.prlog(msg);
            }

            // Each snapshot dump is handed with its entry list to extractFromSnapshot; a false
            // result ends the command here, before performRestore and the cleanup below.
            if (this.restoreSet != null) {
               if (!this.restoreSet.foreachSnapshotDump(this.logger, new ExOperation<Pair<RestoreSetSnapshotDumpEntry, List<RestoreSetEntry>>>() {
                  public void perform(Pair<RestoreSetSnapshotDumpEntry, List<RestoreSetEntry>> context) throws Exception {
                     AbstractRestoreCommand.this.extractFromSnapshot((SnapshotDump)context.getLeft(), (List)context.getRight());
                  }
               })) {
                  return;
               }

               // Dumps are cleared only after all of them have been handled successfully.
               this.restoreSet.clearSnapshotDumps();
            }

            this.performRestore();
            // Each collected plugin target is closed; a failing close is logged and the loop goes
            // on with the next one, after which the set is emptied.
            Iterator closeables = this.toClose.iterator();

            while(closeables.hasNext()) {
               Closeable c = (Closeable)closeables.next();

               try {
                  c.close();
               } catch (Exception e1) {
                  this.logger.logWarning(Shortcuts.$L("R_C_Error_closing_vfs", new Object[]{e1.getMessage()}));
               }
            }

            this.toClose.clear();
            BackupCoreFactory.getBackupEventDispatcher().fireProgressEvent(new BackupEvent(this, 19, this.backupSet));
            // The temporary directory is deleted only when data was not decompressed directly; a
            // failed delete is logged and does not fail the restore.
            if (!this.restoreDirect) {
               msg = Shortcuts.$L("R_C_Performing_Cleanup_of_XX", new Object[]{this.restoreTmp.getAbsolutePath()});
               this.logger.logInfo(msg);
               this.logger.prlog(msg);

               try {
                  if (this.restoreTmp.isDirectory()) {
                     FileUtils.forceDirectoryDelete(this.restoreTmp);
                  }
               } catch (Exception e1) {
                  this.log4j.error("Error clearing restore temp: " + e1.getMessage(), e1);
               }
            }

         } catch (Throwable e1) {
            // The failure is remembered so that an exception thrown while closing the messenger
            // can be attached to it as suppressed instead of replacing it.
            e = e1;
            throw e1;
         } finally {
            if (ignored != null) {
               if (e != null) {
                  try {
                     ignored.close();
                  } catch (Throwable e1) {
                     e.addSuppressed(e1);
                  }
               } else {
                  ignored.close();
               }
            }

         }

      }
   }

   /**
    * For an alternate location, directories are restored only when options.recurse is set; the
    * target root is created first. Each entry is mapped to a plain path, a plugin virtual target,
    * or a plugin-supplied file location.
    */
   protected void restoreDirectories(List<RestoreSetEntry> dirs) {
      File restoreDir = null;
      if (!this.original) {
         if (!this.options.recurse) {
            return;
         }

         restoreDir = new File(this.options.extractpath);
         restoreDir.mkdirs();
      }

      String msg = this.messages.getString("PR_D_Restoring_directories");
      this.logger.logFine(msg);
      this.logger.prlog(msg);

      for(int i = 0; i < dirs.size(); ++i) {
         RestoreSetEntry dirEntry = dirs.get(i);
         String fileName;
         // Plugin paths are split into the plugin ID (index 0) and the rest (index 1); an unknown
         // plugin ID skips the entry, and a plugin with a virtual target gets makeDirectory
         // instead of a local folder.
         if (PluginUtil.isPluginPath(dirEntry.getFullPath())) {
            String[] splits = PluginUtil.splitPluginPath(dirEntry.getFullPath());
            Plugin plugin = this.context.getPluginById(splits[0]);
            if (plugin == null) {
               continue;
            }

            RestoreTargetVfs restoreTarget = PluginUtil.queryPluginInterface(plugin, RestoreTargetVfs.class);
            if (restoreTarget != null) {
               try {
                  restoreTarget.makeDirectory(dirEntry);
               } catch (Exception e) {
                  this.log4j.error(String.format("Error creating directory on restore target VFS of plugin %s: %s", plugin.getName(), e.getMessage()), e);
               }
               continue;
            }

            FileRestoreLocationSupport pluginFileRestoreSupport = PluginUtil.queryPluginInterface(plugin, FileRestoreLocationSupport.class);
            PluginFile pfile = pluginFileRestoreSupport.getRestoreFile(splits[1], dirEntry.getFullPath());
            fileName = pfile.getPath();
         } else {
            fileName = dirEntry.getFullPath();
         }

         File dir;
         if (!this.original) {
            // Colons are replaced so drive letters become ordinary folder names: "C:\Data" under
            // extract path "D:\out" becomes "D:\out\C_\Data".
            dir = new File(restoreDir, fileName.replace(':', '_'));
            // Entries whose resolved path leaves the restore root, for example through "..", are
            // logged and skipped.
            if (!isInsideDirectory(restoreDir, dir)) {
               this.log4j.warn("Skipping directory outside restore location: " + fileName);
               continue;
            }
         } else {
            dir = new File(fileName);
         }

         // A folder that already exists keeps going to the permission step; a missing folder is
         // created only when empty folders are to be restored, otherwise the entry is skipped.
         if (!dir.exists()) {
            if (!this.options.restoreEmptyFolders) {
               continue;
            }

            dir.mkdirs();
         }

         if (this.options.restorePermissions) {
            RestoreCommandUtils.restoreMetaInfo(dir.getAbsolutePath(), dirEntry, this.logger);
         }
      }

   }

   /**
    * Compares canonical paths, which resolves ".." and symbolic links. A separator is appended to
    * the base so "/restore2" is not taken as inside "/restore"; the base itself counts as inside,
    * and an IOException answers false.
    */
   private static boolean isInsideDirectory(File base, File target) {
      try {
         String basePath = base.getCanonicalPath();
         String targetPath = target.getCanonicalPath();
         String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
         return targetPath.equals(basePath) || targetPath.startsWith(prefix);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Copies in to out while reporting progress in KiB: an entry of 5000 bytes sets the maximum to
    * 4 and the value rises per 8 KiB read. Both streams are closed in the finally block, output
    * first.
    */
   protected void copyStreams(OutputStream out, InputStream in, RestoreSetEntry fd) throws IOException, InterruptedException {
      long extlen = 0L;
      this.setMessage(this.messages.getString("PR_D_Copying_transferred_files"));
      this.setCurrentMsg(fd.getFullPath());
      this.setCurrentMax((int)(fd.getSize() / 1024L));

      try {
         // An entry of size zero or less reads nothing, so the output is left empty.
         if (fd.getSize() > 0L) {
            int len;

            // The loop ends at end of stream or as soon as the thread is interrupted; the
            // interrupt is turned into an InterruptedException only after both streams are closed.
            while((len = in.read(this.buf)) > -1 && !this.currentThread.isInterrupted()) {
               out.write(this.buf, 0, len);
               extlen += (long)len;
               this.setCurrentValue((int)(extlen / 1024L));
            }
         }
      } finally {
         out.close();
         in.close();
      }

      if (this.currentThread.isInterrupted()) {
         throw new InterruptedException();
      } else {
         this.setCurrentValue(this.getCurrentMax());
         this.setMessage("");
         this.setCurrentMsg("");
      }
   }

   /**
    * Copies a local temporary file into a plugin target. Open and copy failures are logged and not
    * rethrown, so the caller goes on with the next entry; only an interrupted copy becomes an
    * InterruptedException.
    */
   protected void copyFileToVfs(File file, RestoreTargetVfs vfs, RestoreSetEntry sd) throws InterruptedException {
      InputStream in = null;

      try {
         try {
            in = new FileInputStream(file);
            OutputStream out = null;

            try {
               out = vfs.getRestoreOutputStream(sd);
               this.copyStreams(out, in, sd);
            } finally {
               if (out != null) {
                  try {
                     out.close();
                  } catch (InterruptedIOException e) {
                     this.log4j.debug("Interrupted closing output for: '" + sd.getFullPath() + "'.", e);
                     // The interrupt flag is set again so the interrupt checks in the calling
                     // loops still see it.
                     Thread.currentThread().interrupt();
                  } catch (IOException ex) {
                     this.log4j.error("Failed to close output stream to restore target for: " + sd.getFullPath(), ex);
                  }
               }

            }
         } catch (FileNotFoundException ex) {
            this.log4j.error("Error opening input to restore to virtual restore target for: " + sd.getFullPath(), ex);
         } catch (InterruptedIOException e) {
            InterruptedException exception = new InterruptedException("Interrupted copying data to virtual restore target for: " + sd.getFullPath());
            exception.initCause(e);
            throw exception;
         } catch (IOException e) {
            this.log4j.error("Error copying data to virtual restore target for: " + sd.getFullPath(), e);
         }

      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (InterruptedIOException e) {
               this.log4j.debug("Interrupted closing input for: '" + sd.getFullPath() + "'.", e);
               Thread.currentThread().interrupt();
            } catch (IOException e) {
               this.log4j.error("Failed to close input stream to: " + file.getAbsolutePath(), e);
            }
         }

      }
   }

   /**
    * Places received data for each entry of it into its final location and returns how many
    * entries were skipped; max is the progress maximum. Per entry: pick a local file or plugin
    * target, find the temporary data by hash, check overwrite, decompress or move, then apply time
    * stamp and metadata.
    */
   protected int extractReceived(int max, Iterator<ExtHashEntry> it) throws InterruptedException {
      int skippedFiles = 0;
      File outfile = null;
      this.setValue(0);
      this.setCurrentValue(0);
      this.setMaximum(max);
      if (this.original) {
         this.logger.prlog(this.messages.getString("PR_D_Extracting_files_to_original_locations"));
         this.logger.logFine(this.messages.getString("PR_D_Extracting_files_to_original_locations"));
      } else {
         this.logger.prlog(this.messages.getString("PR_D_Extracting_files_to") + " " + this.options.extractpath);
         this.logger.logFine(this.messages.getString("PR_D_Extracting_files_to") + " " + this.options.extractpath);
      }

      MessageFormat cantCreateMf = new MessageFormat(this.messages.getString("R_C_Newer_Version_Of_TEMPLATE"));
      MessageFormat skippedMf = new MessageFormat(this.messages.getString("R_C_Skipped_TEMPLATE"));

      while(it.hasNext()) {
         // Interruption is checked before each entry, so an entry that has started is finished
         // before the loop stops.
         if (this.currentThread.isInterrupted()) {
            throw new InterruptedException();
         }

         ExtHashEntry entry = it.next();
         RestoreSetEntry indexEntry = entry.getFdata();
         RestoreTargetVfs restoreVfs = null;
         // Entries on plugin paths are written through the plugin's virtual target when the plugin
         // ID in splits[0] provides one; otherwise they are handled as local files.
         if (PluginUtil.isPluginPath(indexEntry.getFullPath())) {
            String[] splits = PluginUtil.splitPluginPath(indexEntry.getFullPath());
            restoreVfs = PluginUtil.queryPluginInterface(splits[0], RestoreTargetVfs.class);
         }

         String displayName = "";
         if (restoreVfs == null) {
            try {
               // If a parent folder cannot be created, the callback decides: false aborts the
               // whole extraction, true moves on to the next entry.
               outfile = BackupUtils.getRestoreToFile(indexEntry.asFdata(), this.options);
               displayName = outfile.getAbsolutePath();
            } catch (CreateDirFailedException e) {
               this.logger.logError(this.messages.getString("R_C_Failed_create_dir") + ": " + e.getFailedDir().getAbsolutePath());
               if (!this.callback.createDirFail(e.getFailedDir())) {
                  throw new InterruptedException();
               }
               continue;
            }
         } else {
            try {
               ((Set)this.toClose).add(restoreVfs);
               displayName = restoreVfs.getDisplayName(indexEntry);
            } catch (Exception e) {
               this.log4j.error(e, e);
            }
         }

         // Received data is stored under its hash name, compressed ones with a ".ztmp" suffix
         String hexName = new String(entry.getHexHash());
         // The compressed ".ztmp" form is tried first and the plain hash name second; if neither
         // exists the entry is warned about, counted as skipped and the progress advances.
         File file = new File(this.restoreTmp, hexName + ".ztmp");
         boolean compressed = true;
         if (!file.exists()) {
            file = new File(this.restoreTmp, hexName);
            if (!file.exists()) {
               Object[] margs = new Object[]{displayName};
               this.logger.prlogWarn(cantCreateMf.format(margs));
               this.logger.logWarning(cantCreateMf.format(margs));
               ++skippedFiles;
               this.setValue(this.getValue() + 1);
               continue;
            }

            compressed = false;
         }

         // Only local targets go through checkOverwrite; plugin targets are written without it. An
         // approved existing file is deleted before writing.
         if (restoreVfs == null && outfile.exists()) {
            if (!this.checkOverwrite(outfile, indexEntry)) {
               this.setValue(this.getValue() + 1);
               ++skippedFiles;
               // The skip warning is logged only while overwrite mode is off.
               if (!this.options.overwrite) {
                  this.logger.logWarning(skippedMf.format(new Object[]{outfile.getAbsolutePath()}));
               }
               continue;
            }

            outfile.delete();
         }

         // Compressed data is decoded by a DataPackInputStream over a buffered file stream while
         // it is copied to the output.
         if (compressed) {
            InputStream inputStream = null;

            try {
               inputStream = new FileInputStream(file);
               inputStream = new BufferedInputStream(inputStream);
               inputStream = new DataPackInputStream(inputStream);
               OutputStream out = null;

               try {
                  if (restoreVfs != null) {
                     out = restoreVfs.getRestoreOutputStream(indexEntry);
                  } else {
                     out = this.getRestoreOutputStream(outfile, indexEntry);
                  }
               } catch (IOException io) {
                  this.log4j.error("Failed to restore file: " + io.getMessage(), io);
                  String msg = this.messages.getString("R_C_Failed_restore_file") + ": " + io.getMessage();
                  this.logger.logWarning(msg);
                  this.setValue(this.getValue() + 1);
                  ++skippedFiles;
                  if (restoreVfs == null && !this.callback.createFileFail(outfile)) {
                     throw new InterruptedException();
                  }
                  continue;
               }

               try {
                  this.copyStreams(out, inputStream, indexEntry);
               } catch (IOException io) {
                  this.log4j.error("Error during restore: " + io.getMessage(), io);
                  String s = io.getMessage();
                  // A chown refusal is detected by its message text and logged as a warning
                  // without asking the callback; other copy failures on local files ask the
                  // callback whether to continue.
                  if (s != null && s.contains("Operation not permitted: chown")) {
                     String msg = Shortcuts.$L("R_C_Failed_chown", new Object[]{outfile.getAbsolutePath()});
                     this.logger.prlogWarn(msg);
                     this.logger.logWarning(msg);
                  } else if (restoreVfs == null && !this.callback.createFileFail(outfile)) {
                     throw new InterruptedException();
                  }

                  ++skippedFiles;
               } finally {
                  if (out != null) {
                     try {
                        out.close();
                     } catch (InterruptedIOException ex) {
                        this.log4j.debug("Interrupted closing output for: '" + indexEntry.getFullPath() + "'.", ex);
                        Thread.currentThread().interrupt();
                     } catch (IOException ex) {
                        this.log4j.error("Failed to close output for: '" + indexEntry.getFullPath() + "'.", ex);
                     }
                  }

               }
            } catch (IOException ex) {
               this.log4j.error("Failed to restore file: " + ex.getMessage(), ex);
               String msg = this.messages.getString("R_C_Failed_restore_file") + ": " + ex.getMessage();
               this.logger.logWarning(msg);
               this.setValue(this.getValue() + 1);
               ++skippedFiles;
            } finally {
               if (inputStream != null) {
                  try {
                     inputStream.close();
                  } catch (IOException ex) {
                     this.log4j.error("Failed to close input file.", ex);
                  }
               }

            }

            // The temporary compressed file is deleted once the entry has been handled, whether or
            // not the copy succeeded.
            file.delete();
         } else if (restoreVfs != null) {
            this.copyFileToVfs(file, restoreVfs, indexEntry);
         } else if ((OperatingSystem.isMac() || this.useBackupApi || !file.renameTo(outfile)) && !this.moveFile(file, outfile, indexEntry)) {
            ++skippedFiles;
         }

         this.setValue(this.getValue() + 1);
         // A stored time of -1 or less leaves the modification time unchanged.
         if (indexEntry.getLastModifiedTime() > -1L) {
            if (restoreVfs != null) {
               try {
                  restoreVfs.setLastModified(indexEntry, indexEntry.getLastModifiedTime());
               } catch (IOException e) {
                  this.logger.logWarning(String.format("Failed to set date on plug-in file [%s]: %s", indexEntry.getFullPath(), e.getMessage()));
               }
            } else {
               outfile.setLastModified(indexEntry.getLastModifiedTime());
            }
         }

         if (restoreVfs == null && this.options.restorePermissions) {
            RestoreCommandUtils.restoreMetaInfo(outfile.getAbsolutePath(), indexEntry, this.logger);
         }

         this.logger.logFine(this.messages.getString("PR_D_Restored_a_file") + " " + displayName);
         // Per-file progress-log lines are written only for the constructor without a restore set.
         if (this.pushRestore) {
            this.logger.prlog(this.messages.getString("PR_D_Restored_a_file") + " " + displayName);
         }
      }

      // Progress counters are reset so the next phase starts from zero.
      this.setCurrentValue(0);
      this.setValue(0);
      return skippedFiles;
   }

   /**
    * Copies file to outfile and deletes the source only if the copy succeeds. If the output cannot
    * be opened, a true callback answer returns false (skip) and a false answer aborts with
    * InterruptedException.
    */
   protected boolean moveFile(File file, File outfile, RestoreSetEntry entry) throws InterruptedException {
      OutputStream out;
      try {
         out = this.getRestoreOutputStream(outfile, entry);
      } catch (IOException io) {
         this.log4j.error("Error during file move: " + io.getMessage(), io);
         if (this.callback.createFileFail(outfile)) {
            return false;
         }

         throw new InterruptedException();
      }

      InputStream in;
      try {
         in = new FileInputStream(file);
      } catch (IOException io) {
         // When the retrieved file cannot be opened, the output already created is closed and
         // false is returned, leaving the source untouched.
         this.log4j.error("Error during file move: " + io.getMessage(), io);
         this.logger.prlogErr(this.messages.getString("R_C_Failed_open_retrieved_file") + ":" + io.getMessage());
         this.logger.logError(this.messages.getString("R_C_Failed_open_retrieved_file") + ":" + io.getMessage());

         try {
            out.close();
         } catch (Exception e) {
         }

         return false;
      }

      try {
         this.copyStreams(out, in, entry);
      } catch (IOException io) {
         // A failed copy returns false and keeps the source file.
         this.log4j.debug("IOException", io);
         return false;
      }

      file.delete();
      return true;
   }

   /**
    * Uses this command's backup-API setting.
    */
   protected OutputStream getRestoreOutputStream(File file, RestoreSetEntry entry) throws IOException {
      return getRestoreOutputStream(this.useBackupApi, file, entry);
   }

   /**
    * In the server edition with the backup API on, entries with attribute extras use the encrypted
    * or backup-format stream, plugin paths a plain stream, and others the backup-format stream
    * only when they have no extra. Elsewhere macOS gets MacBackupOutputStream and other systems a
    * plain FileOutputStream.
    */
   public static OutputStream getRestoreOutputStream(boolean useBackupApi, File file, RestoreSetEntry entry) throws IOException {
      if (Manager.isServerEdition() && useBackupApi) {
         if (entry.isExtraOfTypeAttributes()) {
            return entry.isEncryptedEntry() ? new EncryptedFileOutputStream(file) : new BackupOutputStream(file);
         } else if (PluginUtil.isPluginPath(entry.getFullPath())) {
            return new FileOutputStream(file);
         } else {
            return entry.getExtra() == null ? new BackupOutputStream(file) : new FileOutputStream(file);
         }
      } else {
         return OperatingSystem.isMac() ? new MacBackupOutputStream(file) : new FileOutputStream(file);
      }
   }

   /**
    * Looks the entry up in the dump by hash type, data hash and size; on failure it tries
    * dumpDir/ab/abcd… for a name hash "abcd…". If that also fails the first exception is rethrown,
    * with the second one attached as suppressed. The name hash must have at least two characters.
    */
   private InputStream getSnapshotEntryInputStream(RestoreSetEntry searchData, File dumpDir, SnapshotDumpFileAccessor snapshotDumpFileAccessor) throws IOException {
      try {
         SnapshotEntry ssEntry = new SnapshotEntry(searchData.getHashType(), searchData.getDataHash(), searchData.getAssetSize());
         File inFile = snapshotDumpFileAccessor.getDumpFileLocation(dumpDir, ssEntry);
         return snapshotDumpFileAccessor.getDumpFileInputStream(inFile);
      } catch (IOException io) {
         // Fall back to a bucket directory named after the first two characters of the name hash
         String nameHash = new String(searchData.getnameHashHex());
         String bucketName = nameHash.substring(0, 2);
         File bucketDirectory = new File(dumpDir, bucketName);
         if (bucketDirectory.isDirectory()) {
            File file = new File(bucketDirectory.getAbsolutePath(), nameHash);
            if (file.isFile()) {
               try {
                  return snapshotDumpFileAccessor.getDumpFileInputStream(file);
               } catch (IOException ex2) {
                  io.addSuppressed(ex2);
               }
            }
         }

         throw io;
      }
   }

   /**
    * Restores one snapshot dump's entries, called once per dump from doCommand. Dump files are
    * read through an accessor built with the account's "skey" property.
    */
   private void extractFromSnapshot(SnapshotDump snapshotDump, List<RestoreSetEntry> foundList) throws InterruptedException {
      this.logger.prlog(Shortcuts.$L("SNAPSHOT_RESTORE_Extracting_from_snapshot", new Object[]{snapshotDump.getPathToDumpDir(), snapshotDump.getBackupDate()}));
      if (this.original) {
         this.logger.prlog(this.messages.getString("PR_D_Extracting_files_to_original_locations"));
         this.logger.logFine(this.messages.getString("PR_D_Extracting_files_to_original_locations"));
      } else {
         this.logger.prlog(this.messages.getString("PR_D_Extracting_files_to") + " " + this.options.extractpath);
         this.logger.logFine(this.messages.getString("PR_D_Extracting_files_to") + " " + this.options.extractpath);
      }

      File outfile = null;
      String encryptionKey = BackupCoreFactory.getAccountSettings().getProperty("skey");
      SnapshotDumpFileAccessor snapshotDumpFileAccessor = new SnapshotDumpFileAccessor(encryptionKey);

      for(RestoreSetEntry searchData : foundList) {
         SymLink symLink = new SymLink();
         // Symbolic links are recreated from their metadata instead of copying data, and this
         // happens before the interrupt check for the entry.
         if (SymLink.isSymLink(MetaData.fromBytes(searchData.getMeta()), symLink)) {
            symLink.setLinkName(searchData.getFullPath());
            symLink.create(this.options.extractpath, this.options.recurse);
            continue;
         }

         if (this.currentThread.isInterrupted()) {
            throw new InterruptedException();
         }

         String fullPath = searchData.getFullPath();
         InputStream in;
         try {
            in = this.getSnapshotEntryInputStream(searchData, snapshotDump.getPathToDumpDir(), snapshotDumpFileAccessor);
         } catch (IOException io) {
            this.log4j.error("Could not restore snapshot", io);
            this.logger.logWarning(Shortcuts.$L("SNAPSHOT_RESTORE_File_restore_from_snapshot_failed", new Object[]{fullPath}));
            continue;
         }

         RestoreTargetVfs restoreVfs;
         OutputStream out;
         try {
            // Plugin paths go to the plugin's virtual target, registered for closing; local
            // targets go through checkOverwrite and a declined overwrite closes the input and
            // skips the entry.
            restoreVfs = PluginUtil.queryPluginVirtualFileSystem(fullPath);
            if (restoreVfs != null) {
               ((Set)this.toClose).add(restoreVfs);
               out = new BufferedOutputStream(restoreVfs.getRestoreOutputStream(searchData));
            } else {
               outfile = BackupUtils.getRestoreToFile(searchData.asFdata(), this.options);
               if (outfile.exists() && !this.checkOverwrite(outfile, searchData)) {
                  try {
                     in.close();
                  } catch (IOException ex) {
                     this.log4j.error("Failed to close input for: '" + searchData.getFullPath() + "'.", ex);
                  }
                  continue;
               }

               outfile.delete();
               out = new BufferedOutputStream(this.getRestoreOutputStream(outfile, searchData));
            }
         } catch (CreateDirFailedException e) {
            // A folder that cannot be created closes the input, then the callback chooses between
            // skipping the entry and aborting the restore.
            this.logger.logError(this.messages.getString("R_C_Failed_create_dir") + ": " + e.getFailedDir().getAbsolutePath());
            if (in != null) {
               try {
                  in.close();
               } catch (InterruptedIOException ex) {
                  this.log4j.debug("Interrupted closing input for: '" + searchData.getFullPath() + "'.", ex);
                  Thread.currentThread().interrupt();
               } catch (IOException e2) {
                  this.log4j.error("Failed to close input for: '" + searchData.getFullPath() + "'.", e2);
               }
            }

            if (!this.callback.createDirFail(e.getFailedDir())) {
               throw new InterruptedException();
            }
            continue;
         } catch (IOException io) {
            // An output that cannot be created is handled the same way, with createFileFail
            // deciding.
            this.logger.logError(this.messages.getString("R_C_Failed_create_file") + ": " + io.getMessage());
            if (in != null) {
               try {
                  in.close();
               } catch (InterruptedIOException ex) {
                  this.log4j.debug("Interrupted closing input for: '" + searchData.getFullPath() + "'.", ex);
                  Thread.currentThread().interrupt();
               } catch (IOException e2) {
                  this.log4j.error("Failed to close input for: '" + searchData.getFullPath() + "'.", e2);
               }
            }

            if (!this.callback.createFileFail(outfile)) {
               throw new InterruptedException();
            }
            continue;
         }

         try {
            // A copy failure is logged to both logs and the entry is skipped before time stamp and
            // metadata are applied; the finally block closes both streams either way.
            this.copyStreams(out, in, searchData);
         } catch (IOException io) {
            this.log4j.error("Could not restore snapshot", io);
            this.logger.logError(Shortcuts.$L("SNAPSHOT_RESTORE_File_restore_from_snapshot_failed", new Object[]{fullPath}) + " - " + io.getMessage());
            this.logger.prlogErr(Shortcuts.$L("SNAPSHOT_RESTORE_File_restore_from_snapshot_failed", new Object[]{fullPath}) + " - " + io.getMessage());
            continue;
         } finally {
            if (out != null) {
               try {
                  out.close();
               } catch (InterruptedIOException ex) {
                  this.log4j.debug("Interrupted closing output for: '" + searchData.getFullPath() + "'.", ex);
                  Thread.currentThread().interrupt();
               } catch (IOException e) {
                  this.log4j.error("Failed to close output for: '" + searchData.getFullPath() + "'.", e);
               }
            }

            if (in != null) {
               try {
                  in.close();
               } catch (InterruptedIOException ex) {
                  this.log4j.debug("Interrupted closing input for: '" + searchData.getFullPath() + "'.", ex);
                  Thread.currentThread().interrupt();
               } catch (IOException e) {
                  this.log4j.error("Failed to close input for: '" + searchData.getFullPath() + "'.", e);
               }
            }

         }

         // As in extractReceived, a time of -1 or less leaves the modification time unchanged.
         if (searchData.getLastModifiedTime() > -1L) {
            if (restoreVfs != null) {
               try {
                  restoreVfs.setLastModified(searchData, searchData.getLastModifiedTime());
               } catch (IOException e) {
                  this.logger.logWarning(String.format("Failed to set date on plug-in file [%s]: %s", searchData.getFullPath(), e.getMessage()));
               }
            } else {
               outfile.setLastModified(searchData.getLastModifiedTime());
            }
         }

         if (restoreVfs == null) {
            if (this.options.restorePermissions) {
               RestoreCommandUtils.restoreMetaInfo(outfile.getAbsolutePath(), searchData, this.logger);
            }

            this.logger.logFine(this.messages.getString("PR_D_Restored_a_file") + " " + outfile.getAbsolutePath());
            continue;
         }

         this.logger.logFine(this.messages.getString("PR_D_Restored_a_file") + " " + restoreVfs.getDisplayName(searchData));
      }

      // The closing message is chosen from the logger's error and warning counts: errors first,
      // then warnings, otherwise plain success.
      if (this.logger.getErrorCount() > 0) {
         this.logger.prlog(Shortcuts.$L("SNAPSHOT_RESTORE_completed_with_errors", new Object[0]));
      } else if (this.logger.getWarningCount() > 0) {
         this.logger.prlog(Shortcuts.$L("SNAPSHOT_RESTORE_completed_with_warnings", new Object[0]));
      } else {
         this.logger.prlog(Shortcuts.$L("SNAPSHOT_RESTORE_extracted_files_from_snapshot", new Object[0]));
         this.logger.logFine(Shortcuts.$L("SNAPSHOT_RESTORE_extracted_files_from_snapshot", new Object[0]));
      }
   }

   /**
    * Decides whether an existing target may be replaced. skipAll is checked before overwrite mode;
    * otherwise the callback answers 0 overwrite this one, 1 skip this one with a log line, 2
    * overwrite this and all later ones, 3 skip this and all later ones. Any other answer throws a
    * RuntimeException.
    */
   protected boolean checkOverwrite(File outfile, RestoreSetEntry fd) {
      if (this.skipAll) {
         return false;
      } else if (this.options.overwrite) {
         return true;
      } else {
         int ret = this.callback.fileExists(outfile, fd);
         switch(ret) {
         case 0:
            return true;
         case 1:
            this.logger.prlog(this.messages.getString("R_C_Skipped") + " " + outfile.getAbsolutePath());
            this.logger.logFine(this.messages.getString("R_C_Skipped") + " " + outfile.getAbsolutePath());
            return false;
         case 2:
            // Changing the shared options makes every later call return true at once.
            this.options.overwrite = true;
            return true;
         case 3:
            this.skipAll = true;
            return false;
         default:
            throw new RuntimeException("invalid value returned from file exists:" + ret);
         }
      }
   }

   /**
    * Uses the set's own ID when a set exists; otherwise the given default, and the default
    * instance when that is null too.
    */
   private static BackupSetId getBackupSetID(BackupSetI backupSet, BackupSetId defaultBackupSetID) {
      if (backupSet != null) {
         return backupSet.getId();
      } else {
         return defaultBackupSetID != null ? defaultBackupSetID : BackupSetIdUtils.getDefaultInstance();
      }
   }
}
