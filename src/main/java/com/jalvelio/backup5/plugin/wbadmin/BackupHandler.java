package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.util.env.OutputGobbler;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.invoke.constructs.Function;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.FormatUtils;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Listens for backup start, indexing and shutdown events.
 * At backup start, performs system state backups.
 * After that, checks the backup folder for large vhd files. If there are any,
 * these are split into smaller parts using {@code SplitVHD}.
 * 
 * <p>When indexing starts, includes the system state backup folder in the
 * index. When shutting down, removes the split parts and moves the vhd files
 * and the renamed backup folder back to their original places.</p>
 * 
 * 
 */
public class BackupHandler implements BackupEventListener {
  private static final Logger log4j = Logger.getLogger("WBAdminPlugin");

  private final PluginMetaInfo pluginMetaInfo;
  private final Function<Settings> settingsFactory;

  private final String dateFolderName;

  /**
   * Windows 8 and later produce .vhdx images, older versions .vhd; the extension and the splitter
   * tool always switch together.
   */
  private static String getVhdExt() { return OperatingSystem.isWin8Plus() ? ".vhdx" : ".vhd"; }
  private static String getSplitter() { return OperatingSystem.isWin8Plus() ? "SplitVHDX.exe" : "SplitVHD.exe"; }

  // Instance state
  private boolean backupWentThrough = false;
  private Settings settings;
  private PluginLogger logger;
  private File dirToIndex;
  private File oldDirName;
  private File newDirName;
  /**
   * Cleared at the start of every backup; filled with the names of large image files, without
   * extension.
   */
  private final List<String> vhdGuids = new ArrayList<String>();
  /**
   * splitVhdGuids and splitVhdDirs are appended together and only after a successful split, so the
   * same index refers to the same file in both.
   */
  private final List<String> splitVhdGuids = new ArrayList<String>();
  private final List<String> splitVhdDirs = new ArrayList<String>();
  /**
   * Appended directly to the target volume string, e.g. "E:" gives "E:\vhdtemp".
   */
  private static final String VHDTEMP = "\\vhdtemp";
  
  
  /**
   * Calls SplitVHD to index the given vhd file.
   * @param vhdPath Path to file to index
   * @return {@code true} if splitter succeeded
   * @throws InterruptedException 
   * @throws InterruptedIOException 
   */
  private boolean callSplitVhdToIndexVhd(String vhdPath) throws InterruptedException, InterruptedIOException {
    String params = settings.splitterParams();
    String cmd = String.format("%s -index %s \"%s\"", getSplitter(), params, vhdPath);
    return callSplitVhd(cmd);
  }

  /**
   * Passes the given vhd file to SplitVHD for splitting.
   * @param vhdPath Path to file to split
   * @param shrink Add the -shrink flag to SplitVHD
   * @return {@code true} if splitter succeeded
   * @throws InterruptedException 
   * @throws InterruptedIOException 
   */
  private boolean callSplitVhdToSplitVhd(String vhdPath, boolean shrink) throws InterruptedException, InterruptedIOException {
    String params = settings.splitterParams();
    if (shrink)
      params += " -shrink";
    String cmd = String.format("%s -split %s \"%s\"", getSplitter(), params, vhdPath);
    return callSplitVhd(cmd);
  }

  /**
   * Executes the given SplitVHD command
   * @param cmd Command to run
   * @return {@code true} if splitter succeeded
   * @throws InterruptedIOException 
   * @throws InterruptedException 
   */
  private boolean callSplitVhd(String cmd) throws InterruptedIOException, InterruptedException {
    Process process = null;
    try {
      log4j.info("Running SplitVHD: " + cmd);
      process = Runtime.getRuntime().exec(cmd);
      // The child's output is drained so it cannot block on a full pipe buffer while waitFor
      // waits.
      OutputGobbler.startGobblingOutput(process);
      int exitValue = process.waitFor();
      if (exitValue != 0) {
	logger.logError(getSplitter() + " has an error (exit code = "
            + exitValue + "). See backupservice.log for more detail.");
        return false;
      }
      return true;
    }
    catch (InterruptedException | InterruptedIOException e) {
      throw e;
    }
    catch (Exception e) {
      log4j.error("Unable to execute " + getSplitter(), e);
      return false;
    }
    finally {
      // exitValue throws IllegalThreadStateException while the process still runs, e.g. after
      // waitFor was interrupted; the splitter is then killed rather than left running.
      if (process != null) {
        try {
          process.exitValue();
        }
        catch (IllegalThreadStateException ex) {
            // have not yet terminated
            log4j.info("Killing SplitVHD: " + cmd);
            process.destroy();
        }
      }
    }
  }

  /**
   * Creates a "combine.bat" file in the system state backup root
   * for running by hand to assemble the vhd files
   * after restore.
   * @param latestBackupDir Rename folder directory
   * @param guids List of file guids to include
   */
  private void createRestoreBatchFile(File latestBackupDir, List<String> guids) {
    // Without split files no combine.bat is written.
    if (guids.isEmpty())
	return;
    StringBuilder cmd = new StringBuilder();
    String curDir = new File(".").getAbsolutePath();
    // The absolute path of "." ends in "."; dropping it leaves the working directory with its
    // trailing separator, e.g. "C:\agent\." becomes "C:\agent\", which is where the splitter is
    // expected.
    curDir = curDir.substring(0, curDir.length() - 1);
    for (String guid : guids) {
	cmd.append("\"").append(curDir).append(getSplitter()).append("\" -concat \"")
	   .append(latestBackupDir.getAbsolutePath()).append(File.separator)
	   .append(guid).append(getVhdExt()).append("\"\r\n");
    }
    String path = null;
    try {
	path = findSystemStateBackupRoot();
    } catch (FileNotFoundException e) {
	log4j.warn("Path not found", e);
    }
    FileUtils.writeTextFile(new File(path + "\\combine.bat"), cmd.toString());
  }

  /**
   * Moves any vhd files to the given destination folder
   * @param sourceDir Folder to look for files in
   * @param destDir Folder to move files to
   * @param guids List of vhd file names to move
   */
  private void moveVhds(File sourceDir, File destDir, List<String> guids) {
    // With nothing to move, the destination folder is not created either.
    if (guids.isEmpty())
	return;
    if (!destDir.exists() ) {
      log4j.info("Creating temp vhd folder: " + destDir.getAbsolutePath());
      destDir.mkdirs();
    }
    for (String guid : guids) {
      File fromFile = new File(sourceDir.getAbsolutePath() + File.separator + guid + getVhdExt());
      File toFile = new File(destDir, fromFile.getName());
      log4j.info("Moving " + fromFile.getAbsolutePath() + " to " + toFile.getAbsolutePath());
      // The destination is deleted first because File.renameTo may fail when the target exists.
      if (toFile.exists()) {
	log4j.info("Removing existing destination file: " + toFile.getAbsolutePath());
        if (!toFile.delete()) {
          log4j.warn("Could not delete " + toFile.getAbsolutePath());
        }
      }
      // A failed move is only logged; the file stays in the source folder.
      if (!fromFile.renameTo(toFile)) {
        log4j.warn("Could not move " + fromFile.getAbsolutePath());
      }
    }
  }

  /**
   * Splits each of the given vhd files into many chunks using
   * the tool SplitVHD.
   * @param latestBackupDir Renamed backup folder
   * @param guids A list of file guids, not including their extension
   * @throws InterruptedException 
   * @throws InterruptedIOException 
   */
  private void splitVhds(File latestBackupDir, List<String> guids)
      throws AbortBackupException, InterruptedException, InterruptedIOException {
    // Every other "Backup*" folder beside the renamed one is deleted before any splitting.
    removeOldSystemStateBackups(latestBackupDir);
    String vhdExt = getVhdExt();
    for (String guid : guids) {
      // first build the index, then split
      String vhdPath = latestBackupDir.getAbsolutePath() + File.separator + guid;
      String vhdFile = vhdPath + vhdExt;
      // A file that cannot be indexed is neither split nor recorded, so it stays in the dated
      // folder.
      if (!callSplitVhdToIndexVhd(vhdFile)) {
        log4j.warn(getSplitter() + " failed to index " + vhdFile);
        continue;
      }

      // if enabled, shrink
      boolean shrink = settings.isOptimizeDiskUsage();
      if (!callSplitVhdToSplitVhd(vhdFile, shrink)) {
	// Without shrinking, a failed split only drops that file: its partial output folder, named
	// like the file without extension, is removed and the loop continues.
	if (shrink)
	  // failure during shrinking leaves the system in an unknown
	  // state so the backup must be regarded as faulty and aborted
	  throw new AbortBackupException(getSplitter() + " failed to split " + vhdFile);
	File vhdTempDir = new File(vhdPath);
	if (vhdTempDir.isDirectory()) {
          try {
	    FileUtils.forceDirectoryDelete(vhdTempDir);
          }
          catch (InterruptedIOException ex) {
	    throw ex;
          }
          catch (IOException e) {
	    log4j.warn("Could not delete " + vhdTempDir, e);
          }
	}
	log4j.warn(getSplitter() + " failed to split " + vhdFile);
	continue;
      }
      // Only successfully split files are moved to vhdtemp, listed in combine.bat and cleaned up
      // at thread exit.
      splitVhdGuids.add(guid);
      splitVhdDirs.add(vhdPath);
    }
    createRestoreBatchFile(latestBackupDir, splitVhdGuids);
  }
  
  /**
   * Removes all other "Backup*" folders next to the given
   * system state image dir.
   * @param latestBackup System state image dir which should be kept
   * @throws InterruptedIOException 
   */
  private void removeOldSystemStateBackups(File latestBackup) throws InterruptedIOException {
    // get the backup dir in use
    File[] files = latestBackup.getParentFile().listFiles();
    // listFiles returns null on an I/O error; nothing is deleted then.
    if (files == null) 
      return;
    for (File f : files) {
      // Case-sensitive prefix match; the folder named like latestBackup is the only one kept.
      if (f.isDirectory() && f.getName().startsWith("Backup")) {
        if (!f.getName().equals(latestBackup.getName())) {
          try {
            log4j.info("Deleting old system state backup: " + f.getName());
            FileUtils.forceDirectoryDelete(f);
          }
          catch (InterruptedIOException ex) {
            throw ex;
          }
          catch (IOException e) {
            log4j.warn("Could not delete old backup: " + f.getName());
          }
        }
      }
    }
  }
  
  /**
   * Returns the file names ("guids") of the vhd files in the given folder
   * that are at least the minimum split size, WITHOUT THE EXTENSION
   * @param backupDir
   * @return List of file names (without extension)
   */
  private List<String> findVhdGuids(File backupDir) {
    File[] files = backupDir.listFiles();
    List<String> list = new ArrayList<String>();
    String vhdExt = getVhdExt();
    long minVhdFileSizeToSplitInBytes = settings.minVhdFileSizeToSplit();
    // Integer division truncates, e.g. 1610612736 bytes is reported as 1536MB and 1610612735 bytes
    // as 1535MB.
    long minVhdFileSizeToSplitInMegaBytes = minVhdFileSizeToSplitInBytes / (1024 * 1024);
    logger.logInfo(String.format("Searching for '*%s' files larger than %dMB", vhdExt, minVhdFileSizeToSplitInMegaBytes));
    if (files != null) {
      for (File f : files) {
        // The name is lower-cased before matching, so ".VHDX" is found too; the size limit is
        // inclusive.
        if (f.getName().toLowerCase().endsWith(vhdExt)
            && f.length() >= minVhdFileSizeToSplitInBytes) {
          // Keeps only the text before the first dot, e.g. "abc.vhdx" gives "abc"; a name with
          // more dots yields only its first segment.
          list.add(f.getName().split("\\.")[0] );
        }
      }
    }
    if (list.isEmpty()) {
      logger.logInfo(String.format("No '*%s' files larger than %dMB found", vhdExt, minVhdFileSizeToSplitInMegaBytes));
    }
    else {
      logger.logInfo(String.format("Found %d '*%s' file(s) larger than %dMB", list.size(), vhdExt, minVhdFileSizeToSplitInMegaBytes));
    }
    return list;
  }
  
  /**
   * Finds the System State Backup target root
   * @return Full path to folder
   * @throws FileNotFoundException 
   */
  private String findSystemStateBackupRoot() throws FileNotFoundException {
    String vol = settings.getTargetVolume();
    String computername = StringUtils.resolveEnvStrTemplate("%COMPUTERNAME%");
    File computerNameFolder = new File(vol + "\\WindowsImageBackup\\" + computername);
    File parent = new File(computerNameFolder, "SystemStateBackup");
    // Prefers the SystemStateBackup folder, falls back to the computer name folder, and returns ""
    // when neither exists.
    if (!parent.isDirectory()) {
      if (!computerNameFolder.isDirectory())
	return "";        
      parent = computerNameFolder; // fall back to the computer name folder
    }    
    return parent.getAbsolutePath();
  }

  /**
   * Performs system state backup to the target volume
   * @throws Exception 
   */
    private void doDump() throws Exception {

	logger.logInfo("Performing system state backup");

	// The splitter must be in the working directory; its absence is thrown before the try below,
	// so onBackupStarted interrupts the whole backup.
	if (settings.isSplitVhdFiles()) {
	    File splitVHD = new File(getSplitter());
	    if (!splitVHD.exists()) {
		logger.logError(getSplitter() + " not found");
		backupWentThrough = false;
		throw new Exception(getSplitter() + " not found");
	    }
	}

	// before performing systemstate backup negotiate deleting the RenamedFolder folder from target volume
	String renamedDirPath = findSystemStateBackupRoot() + "\\RenamedFolder";
	File renamedDir = new File(renamedDirPath);
	if (renamedDir.exists())
	    deleteRenamedFolder(renamedDir);
	try {
	    // do backup
            WbadminInvoker.BackupResult result;
            try {
                result = new WbadminInvoker().invokeForBackup(settings.getTargetVolume(),
                        new Command() {
                            @Override
                            public void execute() {
                                logger.logInfo("Waiting for wbadmin to complete.");
                            }
                        }
                );
                // A non-zero exit becomes an IOException, which the generic handler below logs
                // while the backup carries on.
                if (result.getExitCode() != 0) {
                    throw new IOException("Exit Code = " + result.getExitCode());
                }
            }
            catch (InterruptedException | InterruptedIOException e) {
                logger.logWarning("System state backup interrupted");
                try {
                    logger.logInfo("Signalling wbadmin to stop");
                    new WbadminInvoker().invokeToCancelJob();
                }
                catch (Exception e2) {
                    // better to not throw anything now
                    logger.logWarning("Failed: " + e2.getMessage());
                }
                // re-throw original exception
                throw e;
            }
	    logger.logInfo("System state backup completed");
	    // System state backup was successful
	    File latestBackupDir = result.getDatedBackupRoot();
	    // Missing wbadmin output is treated like any other failure: logged, not thrown.
	    if (latestBackupDir == null)
		throw new FileNotFoundException("Could not find backup folder created by wbadmin on " + settings.getTargetVolume());

	    vhdGuids.addAll(findVhdGuids(latestBackupDir));

	    // When splitting, splitVhds removes old backups after the rename instead.
	    if (!settings.isSplitVhdFiles())
		// there will be only 1 SystemStateBackup folder
		// which will be kept
		removeOldSystemStateBackups(latestBackupDir);

	    // rename folder created to the date folder name
	    String originalName = latestBackupDir.getName();
	    String datedFolderParent = latestBackupDir.getParent();
            File targetDateFolder = new File(datedFolderParent, dateFolderName);
	    // An existing folder with the target name is never overwritten; the dump counts as failed.
	    if (targetDateFolder.exists()) {
		log4j.warn("Target folder for rename already exists: " + targetDateFolder.getAbsolutePath());
		throw new FileNotFoundException("Unable to rename date folder");
	    }
            boolean moved = false;
            // Up to three renameTo attempts, five seconds apart.
            for (int i = 0; i < 3; ++i) {
		if (latestBackupDir.renameTo(targetDateFolder)) {
		    moved = true;
		    break;
		}
		else {
		    Thread.sleep(5000);
		    log4j.info("Could not rename date folder - trying again");
		}
	    }
            // Falls back to "cmd.exe /c move"; its return value is ignored and success is judged
            // only by which folder exists afterwards.
            if (!moved) {
                msMove(latestBackupDir, targetDateFolder);
                if (!targetDateFolder.exists() || latestBackupDir.exists()) {
                    log4j.info("Wait some more to see if rename can complete");
                    // Polls every ten seconds, six times per configured minute, e.g. 5 minutes
                    // gives 30 polls, about 300 seconds.
                    for (int i = 0; i < settings.waitRenameMinutes() * 6; ++i) {
                        if (!latestBackupDir.exists() && targetDateFolder.exists()) {
                            log4j.info("Rename completed");
                            moved = true;
                            break;
                        }
                        Thread.sleep(10 * 1000);
                        log4j.info("Waiting for rename (" + (i * 10) + " seconds)");
                    }
                }
            }
            if (!moved) {
                log4j.warn("Rename still not done.");
                throw new FileNotFoundException("Unable to rename date folder");
            }

	    if (settings.isSplitVhdFiles()) {
		logger.logInfo("Splitting VHD to optimise patching");
	      // run SplitVHD
	      splitVhds(targetDateFolder, vhdGuids);
	      moveVhds(targetDateFolder, new File(settings.getTargetVolume()+VHDTEMP), splitVhdGuids);
	    }
            // Recorded only after rename and split, so onThreadExited knows what to restore.
            oldDirName = latestBackupDir;
            newDirName = targetDateFolder;

	    // create a restore.txt file in the parent of the date folder
            File restoreTxtFile = new File(datedFolderParent, "restore.txt");
	    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy-HH:mm");
	    StringBuilder text = new StringBuilder("To restore:\r\n");
	    // The combine.bat step appears only when files were split.
	    if (!splitVhdGuids.isEmpty())
		text.append("- run combine.bat to assemble VHD\r\n");
	    String step2 = String.format("- rename the \"%s\" folder to \"%s\" \r\n", dateFolderName, originalName);
	    String step3 = String.format("- run\r\n    \"wbadmin start systemstaterecovery -version:%s -backupTarget:%s\"", df.format(result.getDateStamp()), result.getVolume() );

	    text.append(step2);
	    text.append(step3);
	    FileUtils.writeTextFile(restoreTxtFile, text.toString());

	    // Only set on success, and backupWentThrough follows it, so indexing never sees a
	    // half-finished dump.
	    dirToIndex = result.getDumpRoot(); // <dump root>\WindowsImageBackup\<computer name>\SystemStateBackup
	    backupWentThrough = true;
	}
	catch (InterruptedException | InterruptedIOException e) {
          logger.logWarning("System state backup interrupted");
	  backupWentThrough = false;
	  // Restores the interrupt flag before rethrowing so callers still see the interruption.
	  Thread.currentThread().interrupt();
	  throw e;
	}
        catch (AbortBackupException abortEx) {
	  backupWentThrough = false;
	  throw abortEx;
	}
	catch (Exception e) {
          logger.logWarning("System state backup failed: " + e.getMessage());
	  backupWentThrough = false;
	}
    }

    private boolean msMove(File from, File to) throws InterruptedIOException, InterruptedException {
        String cmd = String.format("cmd.exe /c move \"%s\" \"%s\"", from, to);
        Process process = null;
        try {
            log4j.info("Running command: " + cmd);
            process = Runtime.getRuntime().exec(cmd);
        }
        catch (InterruptedIOException ex) {
          throw ex;
        }
        catch (IOException e) {
	    log4j.warn("Move command failed", e);
	    return false;
        }
        OutputGobbler.startGobblingOutput(process);
        int exitValue = process.waitFor();
        // Only a positive exit code counts as failure.
        if (exitValue > 0) {
            logger.logError("Move failed with exit code = " + exitValue);
            return false;
        }
        return true;
    }

  /**
   * Delete old "RenamedFolder" directory if exists.
   *
   * @param renamedDir
   * @throws InterruptedIOException 
   */
    private void deleteRenamedFolder(File renamedDir) throws InterruptedIOException {
	try {
	    log4j.info("Deleting old 'RenamedFolder': " + renamedDir);
          FileUtils.forceDirectoryDelete(renamedDir);
	}
        catch (InterruptedIOException ex) {
          throw ex;
      }
      catch (IOException e) {
            log4j.warn("Could not delete directory: " + renamedDir.getAbsolutePath());
	}
    }

    /**
     * Creates the handler.
     */
    public BackupHandler(PluginMetaInfo pluginMetaInfo,
                         Function<Settings> settingsFactory,
                         String dateFolderName) {
        // All three arguments are required; an empty date folder name would leave nothing to
        // rename to.
        if (pluginMetaInfo == null)
            throw new IllegalArgumentException("Plug-in meta infomation object required");
        if (settingsFactory == null)
            throw new IllegalArgumentException("Settings factory object required");
        if (!StringUtils.hasLength(dateFolderName))
            throw new IllegalArgumentException("Date folder name cannot be empty");
        this.settingsFactory = settingsFactory;
        this.dateFolderName = dateFolderName;
        this.pluginMetaInfo = pluginMetaInfo;
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void handleBackupEvent(BackupEvent be) {

	// Event ids: 1 backup started, 0 thread exited, 21 indexing started; any other id is ignored.
	switch (be.getId()) {
            case 1: { // backup thread started
		onBackupStarted(be);
		break;
	    }
            case 0: { // backup thread exited
		onThreadExited();
		break;
	    }
            case 21: // indexing started
		onIndexingStarted((BackupProcessor) be.getSource());
		break;
	}
    }

  /**
   * Called when indexing is about to start,
   * we add an index operation to include the system state backup
   * directory in the index
   * @param processor Event source
   */
  private void onIndexingStarted(BackupProcessor processor) {
	// The index operation is registered only after a completed dump with a known dump root.
	if (backupWentThrough) {
	    if (dirToIndex != null) {
              processor.registerIndexOperation(new Operation<Sqlite2SelectionIndexingStore>() {
                  @Override
                  public void perform(Sqlite2SelectionIndexingStore indexModel) {
                    Indexer indexer = new Indexer(dirToIndex, indexModel);
                    try {
                      String msg = "Indexing WSB files";
                      log4j.info(msg);
                      logger.logInfo(msg);
                      indexer.index();
                      msg = String.format("%d folders and %d files in %s added to the index",
                                          indexer.getDirCount(),
                                          indexer.getFileCount(),
                                          FormatUtils.formatDiskSizeMinimumKiloByte(indexer.getTotalSizeBytes()));
                      log4j.info(msg);
                      logger.logInfo(msg);
                    }
                    catch (IndexException | IOException e) {
                      // Indexing errors are logged, not rethrown, so the rest of the index is
                      // still built.
                      logger.logError("Error indexing WSB - %s", e.getMessage());
                      log4j.error("Error indexing WSB", e);
                    }
                  }
              });
            }
        }
    }

  /**
   * The handler is reused across backups, so all per-run state is reset first.
   */
  private void onBackupStarted(BackupEvent be) {
      backupWentThrough = false;
      dirToIndex = null;
      settings = null;
      logger = null;
      vhdGuids.clear();
      splitVhdGuids.clear();
      splitVhdDirs.clear();
      // only run the system state backup if this is the Default Set
      if (!be.getBackupSet().isDefaultSet())
          return;

      settings = settingsFactory.invoke();

      // make sure we're enabled
      if (settings.isEnabled()) {
          BackupProcessor proc = (BackupProcessor) be.getSource();
          // The plug-in logger exists only for enabled runs; methods that use it are only reached
          // from here.
          logger = new PluginLogger(pluginMetaInfo,
                  proc.getLogger(),
                  proc.getBackupStats().backupAnalysis,
                  "wbadmin");
          try {
              doDump();
          }
          catch (Exception e) {
              // Any exception from doDump interrupts the whole backup, using its message as the
              // reason.
              if (be.getSource() instanceof BackupProcessor) {
                  BackupProcessor processor = (BackupProcessor) be.getSource();
                  processor.interruptBackup(e.getMessage());
              }
          }
      }
  }

  private void onThreadExited() {
      // settings is only set for the default backup set
      if (settings != null && settings.isEnabled()) {

          // Split output folders are deleted on every enabled run, whatever the outcome.
          for (String splitDir : splitVhdDirs) {
              try {
        	FileUtils.forceDirectoryDelete(new File(splitDir));
              }
              catch (IOException e) {
        	log4j.warn("Could not delete " + splitDir, e);
              }
          }

          // With shrinking, the originals were moved to vhdtemp and are discarded below, so the
          // dated folder is removed instead of restored.
          if (settings.isSplitVhdFiles() && settings.isOptimizeDiskUsage() && !splitVhdGuids.isEmpty()) {
              // remove the original src folder
              try {
                  FileUtils.forceDirectoryDelete(newDirName);
              } catch (IOException e) {
                  log4j.warn("Could not delete " + newDirName, e);
              }
          }
          else {
              // if there are any files left in vhdtemp, move them back
              moveVhds(new File(settings.getTargetVolume()+VHDTEMP), newDirName, splitVhdGuids);
              // rename back to original, if a rename was done
              if (newDirName != null && !newDirName.renameTo(oldDirName)) {
        	log4j.warn("Could not rename " + newDirName.getAbsolutePath() + " to " + oldDirName.getAbsolutePath());
              }
          }
          // Whatever is still in vhdtemp is deleted.
          File vhdTempDir = new File(settings.getTargetVolume()+VHDTEMP);
          if (vhdTempDir.isDirectory()) {
              try {
            	  FileUtils.forceDirectoryDelete(vhdTempDir);
              } catch (IOException e) {
                  log4j.warn("Could not delete " + vhdTempDir, e);
              }
          }
          logger = null;
      }
  }
}
