/*
 * Runs a cancellable health check of the client machine in stages and saves the outcome as XML in
 * the install directory. doTask must run first, since it builds the shared task logger that every
 * check method writes to. It then runs each stage the HealthCheckRequest asks for, in the order
 * memory, data selected, disk usage, connection speed and service rights, each filling its part of
 * one HealthCheckSuccess. Between stages it checks the flag that cancelTask sets. Finished results
 * go through storeResults, which keeps them for getTaskResultOnSuccess and marshals them to
 * healthcheckresults.xml.
 */
package com.jalvelio.agentservice.healthcheck;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.UserLog;
import com.jalvelio.agentframework.logging.UserLogImpl;
import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.tasks.AbstractCompoundServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.ConnectionHealth;
import com.jalvelio.agentframework.tasks.dto.ConnectionSpeedHealth;
import com.jalvelio.agentframework.tasks.dto.DataSelectedHealth;
import com.jalvelio.agentframework.tasks.dto.DiskUsageHealth;
import com.jalvelio.agentframework.tasks.dto.Health;
import com.jalvelio.agentframework.tasks.dto.HealthCheckSuccess;
import com.jalvelio.agentframework.tasks.dto.MemoryHealth;
import com.jalvelio.agentframework.tasks.dto.ServicePermissionsHealth;
import com.jalvelio.agentframework.tasks.dto.ServiceRightsHealth;
import com.jalvelio.agentframework.tasks.dto.ServiceWriteAccessHealth;
import com.jalvelio.agentframework.tasks.dto.SizeCalcSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentservice.collector.SimpleSizeCalcTaskMessageFormatter;
import com.jalvelio.agentservice.collector.SizeCalcTask;
import com.jalvelio.agentservice.logging.BasicTaskLogger;
import com.jalvelio.agentservice.selectionmodel.BackupSetListModel;
import com.jalvelio.agentservice.selectionmodel.BackupSetListModelScanFolderLoader;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFactory;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFileSet;
import com.jalvelio.agentservice.spcomms.SpConnectionException;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemLoader;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.file.nativefs.LinuxFileNatives;
import com.jalvelio.util.file.nativefs.StatFsStruct;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.FormatUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

/**
 * Battery that performs a health check on the machine running the client, as well 
 * as calculating the data selected in the user's backup sets.
 * The results of the health check is stored to an xml file in the installation
 * directory.
 */
@TaskId(3)
@TaskPriority(3)
public class HealthCheckTask extends AbstractCompoundServiceTask {
	
	private static final Logger log = Logger.getLogger(HealthCheckTask.class);

	/**
	 * Settings source for the stored memory figures, the speed-test timespan and the selection
	 * editor factory.
	 */
	private final UserSettings settings;
	private final StorageSystemLoader storageSystemLoader;
	/**
	 * Says which stages doTask runs; a stage the request does not ask for is skipped and keeps its
	 * requested flag unset.
	 */
	private final HealthCheckRequest request;
	/**
	 * The four directory paths are resolved to absolute strings once, at construction, and shared
	 * by the disk usage and write access checks.
	 */
	private final String cacheDirStr;
	private final String dbDirStr;
	private final String logDirStr;
	/**
	 * Despite its name, this holds the path of AppFile.BACKUP_DIR.
	 */
	private final String tempDirStr;
	/**
	 * Set only by cancelTask and read by doTask between stages, so a stage already running is not
	 * stopped by it.
	 */
	private boolean interrupted = false;
	/**
	 * Created at the start of doTask; every check method logs through it, so none may run before
	 * doTask has set it.
	 */
	private com.jalvelio.agentframework.logging.Logger logger;
	/**
	 * Filled by storeResults and returned by getTaskResultOnSuccess; it stays null if doTask stops
	 * before storing.
	 */
	private HealthCheckSuccess result;
	
	/**
	 * Creates an HealthCheckTask using the supplied settings and request.
	 * 
	 * @param settings The UserSettings
	 * @param storageSystemLoader The StorageSystemLoader
	 * @param request A HealthCheckRequest
	 */	
	public HealthCheckTask(final UserSettings settings, final StorageSystemLoader storageSystemLoader,
			final HealthCheckRequest request) {

		// The value 3 passed here and assigned to taskId matches the @TaskId(3) annotation on the
		// class.
		super(3);
		this.settings = settings;
		this.storageSystemLoader = storageSystemLoader;
		setTaskMessage($S("H_C_T_Starting_health_check"));
		taskId = 3;
		this.request = request;
		cacheDirStr = Files.getFile(AppFile.CACHE_DIR).getAbsolutePath();
		dbDirStr = Files.getFile(AppFile.DB_DIR).getAbsolutePath();
		logDirStr = Files.getFile(AppFile.LOG_DIR).getAbsolutePath();
		tempDirStr = Files.getFile(AppFile.BACKUP_DIR).getAbsolutePath();
	}
	
	@Override
	public String toString() {
		// Returns the localized task description rather than any state of the task.
		return $S("H_C_T_Description");
	}
	
	/**
	 * Always returns true, so sub-task progress from the data selected and connection stages is
	 * shown.
	 */
	public boolean isDisplaySubTaskProgress() {
		return true;
	}
	
	@Override
	public void doTask() {
		UserLog userLog = null;
		try {
			// A failure to open the .hlog user log is only warned about; the check carries on with
			// userLog left null and that null passed to BasicTaskLogger.
			try {
				MessageBundle mainMessage = AppLocale.getCurrent().getMainRes();
				MessageBundle logMessage = AppLocale.getCurrent().getLogRes();
				userLog = new UserLogImpl(mainMessage, logMessage, settings, new Date(), ".hlog");
			} catch (IOException e) {
				log.warn("Exception", e);
			}
			logger = new BasicTaskLogger(progressLog, userLog);

			// One result object gathers every stage; its start time is stamped before the first
			// stage runs.
			HealthCheckSuccess health = new HealthCheckSuccess();
			health.setStartTime(new Date());
			
			if (request.isMemoryRequested()) {
				setTaskMessage($S("H_C_T_Performing_memory_check"));
				health.setMemoryRequested(true);
				health.setMemory(checkMemory());
			}
			// Each stage is followed by the same cancel test: a cancel stops the rest of the
			// stages, logs the interrupted message and skips storing, so no XML is written for a
			// cancelled run.
			if (interrupted) {
				interrupted();
				return;
			}
			
			if (request.isDataRequested()) {
				setTaskMessage($S("H_C_T_Checking_data_selected"));
				health.setDataSelectedRequested(true);
				Iterables.addAll(health.getDataSelected(), checkDataSelected());
			}
			if (interrupted) {
				interrupted();
				return;
			}
			
			if (request.isDiskRequested()) {
				setTaskMessage($S("H_C_T_Checking_disk_usage"));
				health.setDiskUsageRequested(true);
				Iterables.addAll(health.getDisk(), checkDiskUsage());
			}
			if (interrupted) {
				interrupted();
				return;
			}
			
			if (request.isSpeedRequested()) {
				setTaskMessage($S("H_C_T_Checking_connection"));
				health.setLineSpeedRequested(true);
				health.setConnection(checkConnectionSpeed());
			}
			if (interrupted) {
				interrupted();
				return;
			}
			
			if (request.isRightsRequested()) {
				setTaskMessage($S("H_C_T_Checking_service_rights"));
				health.setServiceRightsRequested(true);
				health.setServiceRights(checkServiceRights());
			}
			if (interrupted) {
				interrupted();
				return;
			}
			
			// The end time is stamped before storing, so the time spent writing the XML is not
			// counted.
			health.setEndTime(new Date());
			
			try {
				setTaskMessage($S("H_C_T_Storing_results"));
				storeResults(health);
			} catch (Exception e) {
				log.warn("Exception", e);
				return;
			}
			
			setTaskMessage($S("H_C_T_Health_check_complete"));
			logger.logInfo(getTaskMessage());
			logger.prlog(getTaskMessage());
		} finally {
			// The finally block closes the user log on every exit path, including the early
			// returns after a cancel.
			if (userLog != null)
				userLog.close();
		}
	}

	@Override
	public void cancelTask() {
		// The parent cancel runs first, then the local flag is raised so doTask stops at its next
		// stage boundary.
		super.cancelTask();
		interrupted = true;
	}
	
	/**
	 * Shared by doTask and checkDataSelected to report a cancel to both the progress log and the
	 * user log.
	 */
	private void interrupted() {
		setTaskMessage($S("H_C_T_Check_interrupted"));
		logger.prlogErr(getTaskMessage());
		logger.logError(getTaskMessage());
	}
	
	/**
	 * Reports memory figures already kept in user settings instead of measuring memory now; each
	 * of the six values is logged as a formatted size and copied to the matching MemoryHealth
	 * field.
	 */
	private MemoryHealth checkMemory() {
		String msg = $S("H_C_T_Checking_usage");
		logger.logInfo(msg);
		logger.prlog(msg);
		
		MemoryHealth memory = new MemoryHealth();
		
		long memLastTotal = UserSetting.BACKUP_MEMORY_LAST_TOTAL.getLong(settings);
		String highestTotalLastMsg = $S("H_C_T_Highest_total_last");
		logger.logInfo(highestTotalLastMsg + " " + FormatUtils.formatDiskSize(memLastTotal));
		logger.prlog(highestTotalLastMsg + " " + FormatUtils.formatDiskSize(memLastTotal));
		memory.setLastTotal(memLastTotal);
		
		long memLastFree = UserSetting.BACKUP_MEMORY_LAST_FREE.getLong(settings);
		String lowestFreeLastMsg = $S("H_C_T_Lowest_free_last");
		logger.logInfo(lowestFreeLastMsg + " " + FormatUtils.formatDiskSize(memLastFree));
		logger.prlog(lowestFreeLastMsg + " " + FormatUtils.formatDiskSize(memLastFree));
		memory.setLastFree(memLastFree);
		
		long memLastMax = UserSetting.BACKUP_MEMORY_LAST_MAX.getLong(settings);
		String maxMemoryLastMsg = $S("H_C_T_Max_memory_last");
		logger.logInfo(maxMemoryLastMsg + " " + FormatUtils.formatDiskSize(memLastMax));
		logger.prlog(maxMemoryLastMsg + " " + FormatUtils.formatDiskSize(memLastMax));
		memory.setLastMax(memLastMax);
		
		// The BACKUP_MEMORY_MAX_FREE setting is logged under the lowest free ever label and stored
		// as minFree.
		long memMaxFree = UserSetting.BACKUP_MEMORY_MAX_FREE.getLong(settings);
		String lowestFreeEverMsg = $S("H_C_T_Lowest_free_ever");
		logger.logInfo(lowestFreeEverMsg + " " + FormatUtils.formatDiskSize(memMaxFree));
		logger.prlog(lowestFreeEverMsg + " " + FormatUtils.formatDiskSize(memMaxFree));
		memory.setMinFree(memMaxFree);
		
		long memMaxTotal = UserSetting.BACKUP_MEMORY_MAX_TOTAL.getLong(settings);
		String highestTotalEverMsg = $S("H_C_T_Highest_total_ever");
		logger.logInfo(highestTotalEverMsg + " " + FormatUtils.formatDiskSize(memMaxTotal));
		logger.prlog(highestTotalEverMsg + " " + FormatUtils.formatDiskSize(memMaxTotal));
		memory.setMaxTotal(memMaxTotal);
		
		long memMaxMax = UserSetting.BACKUP_MEMORY_MAX_MAX.getLong(settings);
		String highestMaxEverMsg = $S("H_C_T_Highest_max_ever");
		logger.logInfo(highestMaxEverMsg + " " + FormatUtils.formatDiskSize(memMaxMax));
		logger.prlog(highestMaxEverMsg + " " + FormatUtils.formatDiskSize(memMaxMax));
		memory.setMaxMax(memMaxMax);
		
		return memory;
	}
	
	/**
	 * Loads the backup set list from the install directory and runs one SizeCalcTask per set as a
	 * sub-task, returning one DataSelectedHealth for each set whose size calculation succeeded.
	 */
	private Iterable<DataSelectedHealth> checkDataSelected() {		
		String msg = $S("H_C_T_Checking_data_selected");
		logger.logInfo(msg);
		logger.prlog(msg);
		
		File installDir = Files.getInstallDir();
		BackupSetListModelScanFolderLoader backupSetListModelScanFolderLoader = new BackupSetListModelScanFolderLoader(
				BackupSetId.DEFAULT_GUID, $S("B_S_Default"), installDir);
		final BackupSetListModel backupSetListModel = backupSetListModelScanFolderLoader.load();
		
		List<DataSelectedHealth> healthList = new ArrayList<DataSelectedHealth>();
		
		// Progress counts backup sets: with three sets the maximum is 3 and each finished set adds
		// one.
		setSubTaskProgressMax(Iterables.size(backupSetListModel.names()));
		setSubTaskProgressValue(0);
		
		// The storage system is loaded once and shared by every set's size calculation.
		final StorageSystem storageSystem = storageSystemLoader.load();
		for (String name : backupSetListModel.names()) {
			setSubTaskDescription($S("H_C_T_Checking_file_selection_wait"));
			
			String calculatingDataSelectedForMessage = $S("H_C_T_Calculating_data_selected_for", name);
			logger.logInfo(calculatingDataSelectedForMessage);
			logger.prlog(calculatingDataSelectedForMessage);
			
			UUID backupSetId = backupSetListModel.getIdByName(name);
			File backupSetFile = backupSetListModel.getFileById(backupSetId);
			// A set whose id equals the default GUID is opened as the default set, which changes
			// how createForSet builds its file set.
			boolean defaultSet = BackupSetId.DEFAULT_GUID.equals(backupSetId);
			SelectionModelEditorFileSet fileSet = SelectionModelEditorFileSet
					.createForSet(defaultSet, backupSetFile);
			SelectionModelEditorFactory factory = new SelectionModelEditorFactory(
					storageSystem.getTreePathFactory(), settings);
			SizeCalcTask task = new SizeCalcTask(storageSystem, factory, fileSet,
					0, new SimpleSizeCalcTaskMessageFormatter());
			// The sub-task is given this task's data store produce handle so its output goes to
			// the same store.
			task.setTaskDataStoreProduceHandle(getTaskDataStoreProduceHandle());
			invokeSubTask(task);
			
			// Thread.interrupted also clears the thread's interrupt status; on a cancel, the sets
			// measured so far are returned and the rest are skipped.
			if (Thread.interrupted()) {
				interrupted();
				return healthList;
			}
			
			setSubTaskProgressValue(getSubTaskProgressValue() + 1);
				
			TaskResult result = task.getTaskResult();
			// A set whose calculation produced no success result is left out of the list with
			// nothing logged for it.
			if (result.getSuccess() != null) {
				SizeCalcSuccess success = (SizeCalcSuccess) result.getSuccess();
				DataSelectedHealth health = new DataSelectedHealth();
				health.setName(name);
				health.setSize(success);
				healthList.add(health);
				
				String totalSizeTxt = FormatUtils.formatDiskSize(success.getTotalSize());
				
				String dataSelected = $S("H_C_T_Data_selected") + " " + totalSizeTxt;
				logger.logInfo(dataSelected);
				logger.prlog(dataSelected);
				String filesSelected = $S("H_C_T_Files_selected") + " " + success.getItemCount();
				logger.logInfo(filesSelected);
				logger.prlog(filesSelected);
				String dirsSelected = $S("H_C_T_Dirs_selected") + " " + success.getNodeCount();
				logger.logInfo(dirsSelected);
				logger.prlog(dirsSelected);
				String linksSelected = $S("H_C_T_Links_selected") + " " + success.getLinkCount();
				logger.logInfo(linksSelected);
				logger.prlog(linksSelected);
			}
		}

		return healthList;
	}
	
	/**
	 * Logs the four working directories, then reports total and free space for every drive found
	 * by getDrives.
	 */
	private Iterable<DiskUsageHealth> checkDiskUsage() {
		String msg = $S("H_C_T_Checking_disk_usage");
		logger.logInfo(msg);
		logger.prlog(msg);
	
		msg = $S("H_C_T_Usage_checked");
		logger.logInfo(msg);
		logger.prlog(msg);
		
		msg = $S("H_C_T_Cache_dir") + " " + cacheDirStr;
		logger.logInfo(msg);
		logger.prlog(msg);
		msg = $S("H_C_T_Database_dir") + " " + dbDirStr;
		logger.logInfo(msg);
		logger.prlog(msg);
		msg = $S("H_C_T_Logs_dir") + " " + logDirStr;
		logger.logInfo(msg);
		logger.prlog(msg);
		msg = $S("H_C_T_Temp_dir") + " " + tempDirStr;
		logger.logInfo(msg);
		logger.prlog(msg);
		
		List<String> folders = new ArrayList<String>(4);
		folders.add(cacheDirStr);
		folders.add(dbDirStr);
		folders.add(logDirStr);
		folders.add(tempDirStr);
		// The list of four folders is reduced to the drives that hold them, plus any other
		// readable roots on Windows.
		Set<String> drives = getDrives(folders);
		
		List<DiskUsageHealth> diskHealthList = new ArrayList<DiskUsageHealth>();
		
		for (String drive : drives) {
			// Each drive has its own try block, so a drive that cannot be queried is logged and
			// skipped while the remaining drives are still reported.
			try {
				long freespace;
				long totalspace;
				if (OperatingSystem.isWindows()) {
					freespace = BackupApi.getFreeDiskSpace(drive);
					totalspace = BackupApi.getTotalDiskSpace(drive);
				}
				else {
					// On non-Windows systems statfs is used, and the free figure is the space
					// available rather than the raw free block count.
					StatFsStruct statfs = LinuxFileNatives.statfs(drive);
					freespace = statfs.getFreeDiskSpaceAvailable();
					totalspace = statfs.getTotalDiskSpace();
				}
				
				msg = $S("H_C_T_Disk_usage_for") + " " + drive;
				logger.logInfo(msg);
				logger.prlog(msg);
				msg = "   " + $S("H_C_T_Total_space") + " " + FormatUtils.formatDiskSize(totalspace);
				logger.logInfo(msg);
				logger.prlog(msg);
				msg = "   " + $S("H_C_T_Free_space") + " " + FormatUtils.formatDiskSize(freespace);
				logger.logInfo(msg);
				logger.prlog(msg);
				
				DiskUsageHealth diskHealth = new DiskUsageHealth();
				diskHealth.setName(drive);
				diskHealth.setTotalSpace(totalspace);
				diskHealth.setFreeSpace(freespace);
				diskHealthList.add(diskHealth);
			}
			catch (Exception e) {
				msg = $S("H_C_T_Error_disk_usage") + " " + e.getMessage();
				logger.prlogErr(msg);
				logger.logError(msg);
				log.warn("Exception", e);
			}
		}
		
		return diskHealthList;
	}
	
	/**
	 * Returns the drives to check in a case-insensitive sorted set, so a drive reached as "c:\"
	 * and "C:\" is listed once.
	 */
	private Set<String> getDrives(List<String> folders) {
		
		// With this comparator, equal-ignoring-case strings count as duplicates, and the first
		// spelling added is the one kept.
		Set<String> drives = new TreeSet<String>(new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
			
		});
		
		// On Windows the drives of the given folders come first, then every root from
		// File.listRoots that is readable.
		if (OperatingSystem.isWindows()) {
			// Add drives taken from the folders provided
			for (String folder : folders) {
				String drive = getDriveFromPath(folder);
				if (!drives.contains(drive)) {
					drives.add(drive);
				}
			}
			
			// Add any remaining drives that we are able to read
			Iterables.addAll(drives, Iterables.transform(Iterables.filter(
					Arrays.asList(File.listRoots()), new Predicate<File>() {

				@Override
				public boolean apply(@Nullable File drive) {
					// Unreadable roots are dropped before their paths are taken, so only drives
					// that can be read are added.
					return drive != null && java.nio.file.Files.isReadable(drive.toPath());
				}
				
			}), new Function<File, String>() {

				@Override
				@Nullable
				public String apply(@Nullable File drive) {
					return drive == null ? "" : drive.getAbsolutePath();
				}
				
			}));
		}
		else {
			// Outside Windows only the root filesystem is checked, whatever folders were passed
			// in.
			drives.add("/");
		}
		return drives;
	}
	
	/**
	 * Reduces a folder path to its drive or share root, and returns the whole string when it holds
	 * no separator.
	 */
	private String getDriveFromPath(String folder) {
		//this is to handle UNC paths too
		String prefix;
		// A UNC path such as \\server\share\dir splits on single backslashes into "", "",
		// "server", "share", "dir", so the result is \\server\share.
		if (folder.startsWith("\\\\")) {
			String[] split = folder.split("\\\\");
			prefix = "\\\\" + split[2] + "\\" + split[3];
		}
		else if (folder.indexOf(File.separatorChar) > -1) {
			// A local path such as C:\Program Files\App keeps everything up to and including the
			// first separator, giving C:\.
			prefix = folder.substring(0, folder.indexOf(File.separatorChar) + 1);
		} else {
			prefix = folder;
		}
		return prefix;
	}
	
	/**
	 * Runs the speed test as an LBP command and turns the byte and time figures it leaves in the
	 * request properties into a ConnectionHealth; any failure gives an empty ConnectionHealth with
	 * no speed set.
	 */
	private ConnectionHealth checkConnectionSpeed() {
		String msg = $S("H_C_T_Checking_line_speed");
		logger.logInfo(msg);
		logger.prlog(msg);
		
		// Sub-task progress is reset to a maximum and value of zero for this stage.
		setSubTaskProgressMax(0);
		setSubTaskProgressValue(0);
		
		// An anonymous request whose group id is 11 is used; its user info properties map carries
		// the timespan in and the test figures back out.
		LbpRequest request = new LbpRequest() {
			@Override
			public int getRequestGroupID() {
				return 11;
			}
		};
		
		int timespan = UserSetting.CONNECTION_SPEEDTEST_TIMESPAN.getInt(settings);
		request.getUserInfoProperties().put("timespan", timespan);
		MessageFormat mf = new MessageFormat($S("H_C_T_Test_warning_TEMPLATE"));
		// The timespan is shown divided by 1000, so a setting of 30000 appears as 30.
		msg = mf.format(new Object[] { timespan / 1000 });
		logger.logInfo(msg);
		logger.prlog(msg);
		
		try {
			// The command runs synchronously through doTask on this task's progress and logger
			// before its error code is read.
			SimpleLbpCommand lbpCommand = new SimpleLbpCommand(13, null);
			lbpCommand.setCurrentProgress(getCurrentProgress());
			lbpCommand.setRequest(request);
			lbpCommand.setLogger(logger);
			lbpCommand.doTask();
			
			if (lbpCommand.getError().getErrorCode() == 0) {
				// These keys are read from the same properties map the request was sent with, so
				// the command must have written them there for these lines to find values.
				Integer bufferSize = (Integer) request.getUserInfoProperties().get("bufferSize");
				Long bytesSent = (Long) request.getUserInfoProperties().get("totalBytes");
				Long totalTime = (Long) request.getUserInfoProperties().get("totalTime");
				// The time is cut to whole seconds before dividing: 5,000,000 bytes in 10,500 ms
				// gives 5,000,000 / 10 = 500,000 bytes per second.
				long speedEstimate = bytesSent / (totalTime / 1000);
				
				mf.applyPattern($S("H_C_T_Block_size_sent_TEMPLATE"));
				msg = mf.format(new Object[] { bufferSize });
				logger.logInfo(msg);
				logger.prlog(msg);
				
				msg = $S("H_C_T_Bytes_sent");
				logger.logInfo(msg + " " + FormatUtils.formatDiskSize(bytesSent));
				logger.prlog(msg + " " + FormatUtils.formatDiskSize(bytesSent));
				
				msg = $S("H_C_T_Total_time");
				logger.logInfo(msg + " " + FormatUtils.formatElaspedTime((int) (totalTime / 1000)));
				logger.prlog(msg + " " + FormatUtils.formatElaspedTime((int) (totalTime / 1000)));
				
				msg = $S("H_C_T_Connection_speed_estimate");
				logger.logInfo(msg + " " + FormatUtils.formatDiskSize(speedEstimate) + "/s");
				logger.prlog(msg + " " + FormatUtils.formatDiskSize(speedEstimate) + "/s");
				
				ConnectionSpeedHealth speedHealth = new ConnectionSpeedHealth();
				speedHealth.setBlockSize(bufferSize);
				speedHealth.setBytesSent(bytesSent);
				speedHealth.setTotalTime(totalTime);
				speedHealth.setBytesPerSecond(speedEstimate);
				
				ConnectionHealth connectionHealth = new ConnectionHealth();
				connectionHealth.setSpeed(speedHealth);
				
				return connectionHealth;
			}
			else {
				// A non-zero error code is turned into an SpConnectionException that the catch
				// just below logs, so it does not leave this method.
				throw new SpConnectionException($S("H_C_T_Connection_test_failed"));
			}
		}
		catch (SpConnectionException e) {
			logger.prlogErr(e.getMessage());
			logger.logError(e.getMessage());
		} catch (Exception e) {
			logger.prlogErr($S("H_C_T_Line_speed_error") + " " + e.getMessage());
			logger.logError($S("H_C_T_Line_speed_error") + " " + e.getMessage());
		}
		
		return new ConnectionHealth();
	}
	
	/**
	 * Combines the permission test and the write access test into one ServiceRightsHealth; the
	 * permissions part may be null.
	 */
	private ServiceRightsHealth checkServiceRights() {
		String msg = $S("H_C_T_Checking_service_rights");
		logger.logInfo(msg);
		logger.prlog(msg);
		
		ServiceRightsHealth health = new ServiceRightsHealth();
		health.setPermissions(checkServicePermissions());
		health.setWriteAccess(checkServiceWriteAccess());
		
		return health;
	}
	
	/**
	 * Returns null off Windows or on any failure; on Windows it loads ServicePermissionsTest by
	 * name and calls its testPermissions method with the task logger by reflection.
	 */
	private ServicePermissionsHealth checkServicePermissions() {		
		if (!OperatingSystem.isWindows()) {
			return null;
		}	
		
		log.debug("Into checkServicePermissions()");
		
		try {
			Class<?> cls = Class.forName("com.jalvelio.agentservice.healthcheck.ServicePermissionsTest");
			Object obj = cls.newInstance();
			Method method = cls.getMethod("testPermissions",
					new Class[] { com.jalvelio.agentframework.logging.Logger.class });
			ServicePermissionsHealth health = (ServicePermissionsHealth) method.invoke(obj, new Object[] { logger });
			return health == null ? null : health;
		} catch (Exception e) {
			log.error(e);
			logger.logError(e.getMessage());
			log.debug("Exit checkServicePermissions()");
			return null;
		} 
	}
	
	/**
	 * Tests write access to the cache, temp, database and log directories, recording each result
	 * separately and logging a three-line error once if any of them fails.
	 */
	private ServiceWriteAccessHealth checkServiceWriteAccess() {
		String msg = $S("H_C_T_Checking_write_access");
		logger.logInfo(msg);
		logger.prlog(msg);
		
		ServiceWriteAccessHealth health = new ServiceWriteAccessHealth();
		
		boolean errorFound = false;
		
		boolean writeable = FileUtils.checkWriteAccessForDir(new File(cacheDirStr));
		msg = $S("H_C_T_Cache_dir");
		logger.logInfo(msg + " " + (writeable ? "writeable" : "error"));
		logger.prlog(msg + " " + (writeable ? "writeable" : "error"));
		health.setCache(writeable);
		// errorFound only ever changes from false to true, so one unwritable directory is enough
		// to trigger the error lines below.
		if (!writeable)
			errorFound = true;
			
		writeable = FileUtils.checkWriteAccessForDir(new File(tempDirStr));
		msg = $S("H_C_T_Temp_dir");
		logger.logInfo(msg + " " + (writeable ? "writeable" : "error"));
		logger.prlog(msg + " " + (writeable ? "writeable" : "error"));
		health.setTemp(writeable);
		if (!writeable)
			errorFound = true;
			
		writeable = FileUtils.checkWriteAccessForDir(new File(dbDirStr));
		msg = $S("H_C_T_Database_dir");
		logger.logInfo(msg + " " + (writeable ? "writeable" : "error"));
		logger.prlog(msg + " " + (writeable ? "writeable" : "error"));
		health.setDatabase(writeable);
		if (!writeable)
			errorFound = true;
			
		writeable = FileUtils.checkWriteAccessForDir(new File(logDirStr));
		msg = $S("H_C_T_Logs_dir");
		logger.logInfo(msg + " " + (writeable ? "writeable" : "error"));
		logger.prlog(msg + " " + (writeable ? "writeable" : "error"));
		health.setLogs(writeable);
		if (!writeable)
			errorFound = true;
			
		if (errorFound) {
			msg = $S("H_C_T_Write_access_error_line1");
			logger.logError(msg);
			logger.prlogErr(msg);
			msg = $S("H_C_T_Write_access_error_line2");
			logger.logError(msg);
			logger.prlogErr(msg);
			msg = $S("H_C_T_Write_access_error_line3");
			logger.logError(msg);
			logger.prlogErr(msg);
		}
		
		return health;
	}
	
	/**
	 * Returns the object stored by storeResults, or null if the run ended before results were
	 * stored.
	 */
	protected TaskSuccessResult getTaskResultOnSuccess() {
		return result;
	}
	
	private void storeResults(HealthCheckSuccess result) {
		// The result is kept before writing, so it is still returned as the task result if the XML
		// cannot be written.
		this.result = result;
				
    	// The file sits in the install directory under a fixed name, so each run overwrites the
    	// previous one.
    	Path path = Paths.get(Files.getInstallDir().getAbsolutePath(), "healthcheckresults.xml");
    	
    	try {
    		JAXBContext context = JAXBContext.newInstance(Health.class);
    		Marshaller marshaller = context.createMarshaller();
    		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    		
    		Health health = new Health();
    		// The single check is wrapped in a Health root because that is the class the JAXB
    		// context is built for.
    		health.getCheck().add(result);
    		
    		marshaller.marshal(health, path.toFile());
    	} catch (JAXBException e) {
    		// Only JAXBException is handled here; other exceptions propagate to doTask, which then
    		// skips the completion message.
    		String errorMsg = "Unable to store results - " + e.getMessage();
    		logger.logError(errorMsg, e);
			logger.prlogErr(errorMsg);
    	}

	}	
}
