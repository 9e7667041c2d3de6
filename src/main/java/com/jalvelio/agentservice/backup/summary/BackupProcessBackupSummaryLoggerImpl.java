/*
 * Writes the technical summary of a finished backup, or of one segment of it, to both the agent
 * log and prlog. It uses the process state's statistics and localized message templates. A call
 * runs through a fixed sequence: header, preparation time, new, removed, patched and skipped file
 * counts, disk and cache usage, data sent with speed, total time and status. Along the way it
 * stores the selection size and clears the stored last duration, saving user settings each time.
 * An unsegmented call also stamps the end time and tells the backup runner whether the run
 * completed, warned or failed.
 */
package com.jalvelio.agentservice.backup.summary;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Level;
import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentframework.spcomms.DeduplicationSavings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.BackupProcessState;
import com.jalvelio.agentservice.backup.BackupProcessTimer;
import com.jalvelio.agentservice.backup.BackupProcessUtils;
import com.jalvelio.agentservice.backup.BackupRunnerMessenger;
import com.jalvelio.agentservice.backup.BackupType;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.file.nativefs.LinuxFileNatives;
import com.jalvelio.util.file.nativefs.StatFsStruct;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.FormatUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class BackupProcessBackupSummaryLoggerImpl implements BackupProcessBackupSummaryLogger {

    private static final Logger log = Logger.getLogger(BackupProcessBackupSummaryLoggerImpl.class);

    /**
     * Framework logger that receives every summary line. It is separate from the log4j log, which
     * is used only for debug tracing and swallowed exceptions.
     */
    private final com.jalvelio.agentframework.logging.Logger logger;
    private final MessageBundle logMessages;
    private final UserSettings userSettings;
    /**
     * Read for streaming mode, segment limit and last duration. userSettings is the store this
     * class writes values into before saving.
     */
    private final Settings settings;
    private final BackupProcessTimer processTimer;
    private final BackupAnalysisI backupAnalysis;
    private final UserSettingsManager userSettingsManager;
    private final BackupType backupType;
    private final BackupRunnerMessenger backupRunnerMessenger;

    public BackupProcessBackupSummaryLoggerImpl(com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages, UserSettings userSettings, Settings settings, BackupProcessTimer processTimer, BackupAnalysisI backupAnalysis, UserSettingsManager userSettingsManager, BackupType backupType, BackupRunnerMessenger backupRunnerMessenger) {
        this.logger = logger;
        this.logMessages = logMessages;
        this.userSettings = userSettings;
        this.settings = settings;
        this.processTimer = processTimer;
        this.backupAnalysis = backupAnalysis;
        this.userSettingsManager = userSettingsManager;
        this.backupType = backupType;
        this.backupRunnerMessenger = backupRunnerMessenger;
    }

    @Override
    public void logBackupSummary(boolean segmented, BackupProcessState state) {
        if (log.isDebugEnabled()) {
            log.debug("logBackupSummary: segmented - " + segmented);
        }

        // Every figure comes from this one BackupStats object, which the method also changes by
        // setting backupEnd.
        BackupStats backupStats = state.getBackupStats();

        // Only the overall summary stamps the end time. A segment summary leaves backupEnd alone.
        if (!segmented) {
            backupStats.backupEnd = System.currentTimeMillis();
        }

        // Read once from settings. This flag then hides the preparation time, temp-dir usage,
        // drive warning, data-size header and dedup details.
        boolean streamingBackup = settings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE);

        // One MessageFormat is reused through applyPattern for each templated line, and margs and
        // msg are reused the same way.
        MessageFormat mformat = new MessageFormat("");

        Object[] margs = null;

        String msg = null;

        // A segment summary gets a header with its segment number. It skips the end-time stamp,
        // the disk-usage block and the runner notification.
        if (segmented) {
            mformat.applyPattern(logMessages.getString("B_P_Segment_summary_header"));
            margs = new Object[]{new Integer(backupStats.segmentNumber)};
            msg = mformat.format(margs);
            logger.log(Level.ALWAYS, msg);
            logger.prlog(msg);
        } else {
            // This branch is the final summary of a run that was split into segments. It logs an
            // overall header plus the total segment count; an unsplit run gets only the
            // technical-data header.
            if (!segmented && backupStats.isSegmentedBackup()) {
                logger.log(Level.ALWAYS, logMessages.getString("B_P_Segment_overall_summary_header"));
                logger.prlog(logMessages.getString("B_P_Segment_overall_summary_header"));
                mformat.applyPattern(logMessages.getString("B_P_Segmented_total"));
                margs = new Object[]{new Integer(backupStats.segmentNumber)};
                msg = mformat.format(margs);
                logger.log(Level.ALWAYS, msg);
                logger.prlog(msg);
            } else {
                logger.log(Level.ALWAYS, logMessages.getString("B_P_Backup_technical_data"));
                logger.prlog(logMessages.getString("B_P_Backup_technical_data"));
            }
        }

        // preparation time is not reported for streaming backups
        if (!streamingBackup) {
            mformat.applyPattern(logMessages.getString("B_P_Backup_prepared_in_TEMPLATE"));
            // Converts to whole seconds by integer division, for example 125,400 ms becomes 125.
            int backupTime = (int)backupStats.backupCreateTotal / 1000;
            margs = new Object[]{FormatUtils.dispTimeDecodedSTD(backupTime)};
            msg = mformat.format(margs);
            logger.prlog(msg);
            logger.log(Level.ALWAYS, msg);
        }

        // new files
        mformat.applyPattern(logMessages.getString("B_P_New_files_TEMPLATE"));
        // The new-files line always appears, even at zero. The removed and patched lines below
        // switch to fixed messages at zero.
        margs = new Object[]{new Long(backupStats.newFiles),
                             FormatUtils.formatDiskSizeMinimumKiloByte(backupStats.newUncompressed),
                             FormatUtils.formatDiskSizeMinimumKiloByte(backupStats.newCompressed)};
        msg = mformat.format(margs);
        logger.prlog(msg);
        logger.log(Level.ALWAYS, msg);

        // removed files
        if (backupStats.removedFiles != 0) {
            // A nonzero count reports the count and the uncompressed size. Zero removals use a
            // fixed localized message with no arguments instead.
            mformat.applyPattern(logMessages.getString("B_P_Removed_files_TEMPLATE"));
            margs = new Object[]{new Long(backupStats.removedFiles),
                                 FormatUtils.formatDiskSizeMinimumKiloByte(backupStats.removedUncompressed)};
            msg = mformat.format(margs);
        } else {
            msg = Shortcuts.$L("B_P_Removed_0_files_TEMPLATE", new Object[0]);
        }

        logger.prlog(msg);
        logger.log(Level.ALWAYS, msg);

        // patched files
        if (backupStats.patchedFiles != 0) {
            // Four arguments: count, uncompressed, compressed and patchedNewUncompressed sizes.
            // Zero patched files use the fixed message instead.
            mformat.applyPattern(logMessages.getString("B_P_Patched_files_TEMPLATE"));
            margs = new Object[]{new Long(backupStats.patchedFiles),
                                 FormatUtils.formatDiskSizeMinimumKiloByte(backupStats.patchedUncompressed),
                                 FormatUtils.formatDiskSizeMinimumKiloByte(backupStats.patchedCompressed),
                                 FormatUtils.formatDiskSizeMinimumKiloByte(backupStats.patchedNewUncompressed)};
            msg = mformat.format(margs);
        } else {
            msg = Shortcuts.$L("B_P_Patched_0_files_TEMPLATE", new Object[0]);
        }

        logger.prlog(msg);
        logger.log(Level.ALWAYS, msg);

        // skipped files
        mformat.applyPattern(logMessages.getString("B_P_Skipped_files_TEMPLATE"));
        margs = new Object[]{new Integer(backupStats.skippedFiles)};
        msg = mformat.format(margs);
        logger.prlog(msg);
        logger.log(Level.ALWAYS, msg);

        // Appears only when the segment limit held files back. The limit value is read from
        // settings at this point.
        if (backupStats.skippedDueToSegmented > 0) {
            mformat.applyPattern(logMessages.getString("B_P_Skipped_files_segmented_TEMPLATE"));
            int segmentLimit = settings.getInt(UserSetting.BACKUP_SEGMENT_LIMIT);
            msg = mformat.format(new Object[]{new Integer(segmentLimit), new Integer(backupStats.skippedDueToSegmented)});
            logger.prlog(msg);
            logger.log(Level.ALWAYS, msg);
        }

        // Disk figures need a native free/total space source, either the Windows API or Linux
        // statfs. Segment summaries skip this whole block.
        if ((OperatingSystem.isWindows() || LinuxFileNatives.isAvailable()) && !segmented) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("logBackupSummary: logging disk usage");
                }

                String cacheDir = Files.getFile(Files.CACHE_DIR).getAbsolutePath();
                String tempDir = Files.getFile(Files.BACKUP_DIR).getAbsolutePath();

                // Checks whether the cache and backup directories are on different drives. The
                // warning is shown only for non-streaming backups; space figures are measured for
                // the cache directory's drive alone.
                boolean warning = FileUtils.onDifferentDrives(cacheDir, tempDir);

                long freespace;
                long totalSpace;

                if (OperatingSystem.isWindows()) {
                    freespace = BackupApi.getFreeDiskSpace(cacheDir);
                    totalSpace = BackupApi.getTotalDiskSpace(cacheDir);
                } else {
                    StatFsStruct statfs = LinuxFileNatives.statfs(cacheDir);
                    freespace = statfs.getFreeDiskSpaceAvailable();
                    totalSpace = statfs.getTotalDiskSpace();
                }

                if (!streamingBackup) {
                    if (warning) {
                        logger.log(Level.WARN, logMessages.getString("B_P_Different_drives_warning"));
                        logger.prlogWarn(logMessages.getString("B_P_Different_drives_warning"));
                    }

                    mformat.applyPattern(logMessages.getString("B_P_Disk_usage_TEMPLATE"));
                    // Used space is total minus free. For example, 500 GB total with 200 GB free
                    // passes 300 GB used and asPercentage(300 GB, 500 GB).
                    margs = new Object[]{getDrive(cacheDir), // drive letter
                                         String.valueOf(FormatUtils.asPercentage(totalSpace - freespace,  totalSpace)), // percentage of disk space being used
                                         FormatUtils.formatDiskSize(totalSpace - freespace), // space used
                                         FormatUtils.formatDiskSize(totalSpace), // total Disk Space
                                         FormatUtils.formatDiskSize(freespace)}; // space remaining

                    msg = mformat.format(margs);

                    logger.prlog(msg);
                    logger.log(Level.ALWAYS, msg);

                    msg = Shortcuts.$L("B_P_Temp_dir_using_TEMPLATE", new Object[]{FormatUtils.formatDiskSize(backupStats.tempSize)});

                    // A zero temp size gets no percentage suffix. A positive size that rounds
                    // below one percent shows as "< 1" rather than 0.
                    if (backupStats.tempSize != 0) {
                        int perc = FormatUtils.asPercentage(backupStats.tempSize, totalSpace);
                        String percStr;
                        if ((perc < 1) && (backupStats.tempSize > 0)) {
                            percStr = "< 1";
                        } else {
                            percStr = String.valueOf(perc);
                        }

                        msg += (" " + Shortcuts.$L("B_P_Percent_of_disk_space", new Object[]{percStr}));
                    }

                    logger.log(Level.ALWAYS, msg);
                    logger.prlog(msg);
                }

                // Cache usage is logged in streaming mode too, unlike temp-dir usage, and follows
                // the same "< 1" rule.
                msg = Shortcuts.$L("B_P_Cache_dir_using_TEMPLATE", new Object[]{FormatUtils.formatDiskSize(backupStats.cacheSize)});

                if (backupStats.cacheSize != 0) {
                    int perc = FormatUtils.asPercentage(backupStats.cacheSize, totalSpace);
                    String percStr;
                    if ((perc < 1) && (backupStats.cacheSize > 0)) {
                        percStr = "< 1";
                    } else {
                        percStr = String.valueOf(perc);
                    }

                    msg += (" " + Shortcuts.$L("B_P_Percent_of_disk_space", new Object[]{percStr}));
                }

                logger.log(Level.ALWAYS, msg);
                logger.prlog(msg);

                // The excluded lists go only to the main log, not prlog. A null array skips its
                // line, while an empty array logs an empty list.
                SelectionStats selectionStats = state.getSelectionIndexingResult().getSelectionStats();
                StringBuffer buffer = new StringBuffer();
                String[] relExclFiles = selectionStats.getRelativeExcludedFiles();

                if (relExclFiles != null) {
                    for (String file : relExclFiles) {
                        if (buffer.length() > 0) {
                            buffer.append(", ");
                        }
                        buffer.append(file);
                    }

                    logger.log(Level.ALWAYS, "Excluded files: " + buffer.toString());
                }

                // Emptying the buffer keeps folder names from being appended after the file names.
                buffer.setLength(0);

                String[] relExclDirs = selectionStats.getRelativeExcludedDirs();
                if (relExclDirs != null) {
                    for (String dir : relExclDirs) {
                        if (buffer.length() > 0) {
                            buffer.append(", ");
                        }
                        buffer.append(dir);
                    }

                    logger.log(Level.ALWAYS, "Excluded folders: " + buffer.toString());
                }
            } catch (Exception e) {
                // Any failure in the disk or exclusion block, such as a native call error or a
                // missing selection result, is logged as a warning and the summary goes on.
                log.warn("Exception", e);
            }
        }

        // data sizes
        if (!streamingBackup) {
            // Only the header is written here. The transfer figures further down appear in every
            // mode.
            logger.prlog(Shortcuts.$L("B_P_Backup_Data_Sizes_header", new Object[0]));
            logger.log(Level.ALWAYS, Shortcuts.$L("B_P_Backup_Data_Sizes_header", new Object[0]));
        }

        // Stores the total selection size in BACKUP_SIZE and saves it at once, before the duration
        // bookkeeping below.
        UserSetting.BACKUP_SIZE.setValue(userSettings, String.valueOf(backupStats.totalSelection / 1));
        try {
            userSettingsManager.saveUserSettings();
        } catch (InterruptedIOException ex) {
            // An interrupted save sets the thread's interrupt flag again instead of logging an
            // error. This catch has to come before the IOException catch because
            // InterruptedIOException is a subclass of IOException.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            logger.logError("Failed to save settings", e);
        }

        DeduplicationSavings deduplicationSavings = state.getDeduplicationSavings();
        // Dedup details are logged only on server edition and outside streaming mode. Any savings
        // present are still subtracted from the data sent below.
        if (deduplicationSavings != null && Manager.isServerEdition() && !streamingBackup) {
            deduplicationSavings.logTxInfo(logger);
        }

        // show accurate transfer time
        int transferTime = (int) backupStats.backupTransferTotal / 1000;
        // Both values are truncated to whole seconds, for example 61,999 ms becomes 61.
        int compressionTime = (int) backupStats.backupCreateTotal / 1000;

        String speed = FormatUtils.formatDiskSizeMinimumKiloByte(0);

        // The index size counted as sent is the patched index size if it is positive, otherwise
        // the full index size, and always the full size when the full index was sent. For example,
        // a 2 MB patch and a 30 MB full index that was not sent gives 2 MB.
        long indexFileSendSize = (backupStats.patchedIndexFileSize > 0) ? backupStats.patchedIndexFileSize
                                : backupStats.indexFileSize;

        if (backupStats.fullIndexWasSent) {
            indexFileSendSize = backupStats.indexFileSize;
        }

        // Example: a 100 MB backup, a 2 MB index and 10 MB of dedup savings give 92 MB sent.
        long totalDataSent = backupStats.totalBackupSize + indexFileSendSize;

        //if using dedup and had savings, subtract the savings
        if (deduplicationSavings != null) {
            totalDataSent -= deduplicationSavings.getBytesSaved();
        }

        try {
            // For a resumed backup, the earlier run's duration in BACKUP_LAST_DURATION
            // (milliseconds, with -1 meaning none) is added to the transfer time as seconds.
            if (backupType.isResumeBackup() == true) {

                long oldDuration = settings.getLong(UserSetting.BACKUP_LAST_DURATION);

                if (oldDuration != -1) {
                    transferTime += (int)(oldDuration / 1000L);
                }
            }

            // Set to -1 after reading, so this stored duration is used up by this summary. If any
            // step here fails, the error is logged only at debug level, and any duration already
            // added stays added.
            UserSetting.BACKUP_LAST_DURATION.setValue(userSettings, -1);

            BackupProcessUtils.saveUserSettings(userSettingsManager, logger, state);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception", e);
            }
        }

        // Wall-clock seconds since the process started, minus the state's wait time. For example,
        // 1,200,000 ms elapsed with a 300,000 ms wait gives 900.
        int totalBackupTime = (int)((System.currentTimeMillis() - (state.getWaitTime() + processTimer.getStartDate().getTime())) / 1000L);

        // Compression time is added unless finish compression is on outside streaming mode. Note
        // that the finish-compression flag is read from the raw userSettings here.
        int totalTransferTime;

        // compression time counts towards transfer time unless compression finishes before transfer
        if (streamingBackup || !UserSetting.BACKUP_FINISH_COMPRESSION.getBoolean(userSettings)) {
            totalTransferTime = compressionTime + transferTime;
        } else {
            totalTransferTime = transferTime;
        }

        // Bytes per second, computed in float and then truncated. If the time is zero, speed stays
        // at the formatted zero set above. For example, 92,000,000 bytes over 46 s gives
        // 2,000,000.
        if (totalTransferTime > 0) {
            speed = FormatUtils.formatDiskSizeMinimumKiloByte((int)((float)totalDataSent / totalTransferTime));
        }

        msg = Shortcuts.$L("B_P_Data_transmitted", new Object[]{FormatUtils.formatDiskSizeMinimumKiloByte(totalDataSent),
                                                   FormatUtils.formatElaspedTime(totalTransferTime),
                                                   speed});

        logger.prlog(msg);
        logger.log(Level.ALWAYS, msg);

        // backup summary
        logger.prlog(logMessages.getString("B_P_Backup_summary_header"));
        logger.log(Level.ALWAYS, logMessages.getString("B_P_Backup_summary_header"));

        String totalSelectionMsg = backupStats.getTotalSelectionMsg();
        if (totalSelectionMsg != null) {
            logger.prlog(totalSelectionMsg);
            logger.log(Level.ALWAYS, totalSelectionMsg);
        }

        // display the greater of the overall backup time and data transfer time
        totalBackupTime = Math.max(totalBackupTime, totalTransferTime);
        // Transfer time can include an earlier run's duration, so it may be larger than this run's
        // wall-clock time. The larger of the two is the one reported.
        logBackupMsg("B_P_Total_backup_time_TEMPLATE", FormatUtils.formatElaspedTime(totalBackupTime));

        // determine whether error/warn
        boolean error = backupAnalysis.hasExceptions();
        boolean warn = backupAnalysis.hasWarnings();

        String msgKey;

        // Exceptions take precedence over warnings when choosing the status key. Every key is a
        // success variant, with error and warning qualifiers added.
        if (error) {
            if (warn) {
                msgKey = "B_P_backup_status_success_warn_error";
            } else {
                msgKey = "B_P_backup_status_success_error";
            }
        } else {
            if (warn) {
                msgKey = "B_P_backup_status_success_warn";
            } else {
                msgKey = "B_P_backup_status_success";
            }
        }

        logBackupMsg("B_P_backup_status_TEMPLATE", logMessages.getString(msgKey));

        // Only the overall summary notifies the runner, sending exactly one of completed, error or
        // warning, with error taking precedence over warning.
        if (!segmented) {
            // notify the backup runner
            if (!error && !warn) {
                backupRunnerMessenger.completed();
            } else {
                if (error) {
                    backupRunnerMessenger.error();
                } else {
                    backupRunnerMessenger.warning();
                }
            }
        }
    }

    /**
     * Formats a message from the message bundle and logs it.
     *
     * @param template template from message bundle
     * @param margs    single or multiple arguments
     */
    private void logBackupMsg(String template, Object... margs) {
        // Builds a new MessageFormat for each call, and writes to prlog before the main log, in
        // the same order as most summary lines.
        MessageFormat mformat = new MessageFormat(logMessages.getString(template));
        String msg = mformat.format(margs);

        logger.prlog(msg);
        logger.log(Level.ALWAYS, msg);
    }

    /**
     * Extracts drive letter/volume name.
     *
     * @param path file path
     * @return drive letter/volume name, or an empty string when not on Windows
     */
    private String getDrive(String path) {
        if (log.isDebugEnabled()) {
            log.debug("getDrive: start");
        }

        // On Windows, returns the localized drive label followed by the path's volume.
        if (OperatingSystem.isWindows()) {
            return logMessages.getString("B_P_Drive") + ' ' + FileUtils.getVolume(path);
        }

        return "";
    }
}
