/*
 * Deletes the files and folders named in updater-cleanup.list in the installation path, once the
 * list passes its signature check. A list that fails the check is deleted without removing
 * anything. The list itself is deleted only after every entry was removed, so a partly failed
 * cleanup is tried again on the next run.
 */
package com.jalvelio.agentservice.cleanup;

import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.File;

import org.apache.log4j.Logger;

public class UpdaterCleanupTask implements Runnable {
    private static final Logger log = Logger.getLogger(UpdaterCleanupTask.class);

    private static final String UPDATER_CLEANUP_LIST_NAME = "updater-cleanup.list";

    private final File installationPath;

    public UpdaterCleanupTask(final File installationPath) {
        if (installationPath == null) {
            throw new ArgumentNullException("installationPath");
        }
        this.installationPath = installationPath;
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory. A path that does
     * not exist counts as success. A failed delete anywhere below makes the result false but does
     * not stop the rest. Relative paths resolve against the working directory of the process.
     */
    private boolean deleteFileOrDirectoryRecursively(String filePath) {
        boolean success = true;

        File file = new File(filePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                // listFiles gives null when the directory cannot be read. Then only the directory
                // itself is deleted, which fails if it still has entries.
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        if (!deleteFileOrDirectoryRecursively(child.getAbsolutePath())) {
                            success = false;
                        }
                    }
                }
            }
            log.info("Deleting '" + filePath + "'");
            if (!file.delete()) {
                log.warn("Cleanup of '" + filePath + "' failed.");
                success = false;
            }
        } else {
            log.info("Skipping '" + filePath + "', since it does not exist.");
        }
        return success;
    }

    public void run() {
        log.info("Updater cleanup starting.");

        try {
            File cleanupListFile = new File(installationPath, UPDATER_CLEANUP_LIST_NAME);
            if (!cleanupListFile.isFile()) {
                log.info("Updater cleanup list does not exist. (path=" + cleanupListFile.getAbsolutePath() + ")");
                return;
            }

            UpdaterCleanupList list = UpdaterCleanupList.parse(cleanupListFile);
            if (!list.verify()) {
                log.warn("Cleanup list does not match signature.");
                if (!cleanupListFile.delete()) {
                    log.warn("Failed to delete cleanup list. (path=" + cleanupListFile.getAbsolutePath() + ")");
                }
                return;
            }

            boolean success = true;
            for (String filePath : list) {
                if (!deleteFileOrDirectoryRecursively(filePath)) {
                    success = false;
                }
            }
            if (success) {
                log.info("Deleting '" + cleanupListFile.getAbsolutePath() + "'");
                if (!cleanupListFile.delete()) {
                    log.warn("Failed to delete cleanup list. (path=" + cleanupListFile.getAbsolutePath() + ")");
                }
            } else {
                log.warn("Could not delete all the files in the cleanup list. (path=" + cleanupListFile.getAbsolutePath() + ")");
            }
        } catch(Exception ex) {
            log.error("Updater cleanup failed.", ex);
        } finally {
            log.info("Updater cleanup finished.");
        }
    }
}
