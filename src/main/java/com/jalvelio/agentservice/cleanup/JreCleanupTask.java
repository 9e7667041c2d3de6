/*
 * Removes JRE directories under an installation path and keeps one. run lists the subdirectories
 * of the a5jre folder, takes the one whose name sorts last as the current JRE and deletes the
 * others. It then deletes the java, java64 and jre folders directly under the installation path.
 * Failures are logged, not thrown, so the task can run alongside other cleanup tasks.
 */
package com.jalvelio.agentservice.cleanup;

import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class JreCleanupTask implements Runnable {
    private static final Logger log = Logger.getLogger(JreCleanupTask.class);

    public static final String JRE_FOLDER_NAME = "a5jre";

    private final File installationPath;

    public JreCleanupTask(File installationPath) {
        if (installationPath == null) {
            throw new ArgumentNullException("installationPath");
        }
        this.installationPath = installationPath;
    }

    /**
     * Sorts the array in place, case-insensitive by name, and returns the last entry, so the
     * caller must pass a non-empty array. The order is by text, not by version: "jre1.8.0_31"
     * sorts after "jre1.8.0_201" because '3' is greater than '2'.
     */
    private File findCurrentJrePath(File[] directories) {
        Arrays.sort(directories,
            new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

        return directories[directories.length-1];
    }

    public void run() {
        log.info("JRE cleanup starting.");

        try {
            File jreContainer = new File(installationPath, JRE_FOLDER_NAME);
            if (!jreContainer.exists()) {
                log.warn("JRE container folder does not exist. (path=" + jreContainer.getAbsolutePath() + ")");
                return;
            }

            // Only directories are kept, so stray files in the folder are neither picked as
            // current nor deleted.
            File[] directories = jreContainer.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                        }
                    }
            );
            if (directories == null || directories.length == 0) {
                log.warn("JRE container folder is empty. (path=" + jreContainer.getAbsolutePath() + ")");
                return;
            }

            File currentJre = findCurrentJrePath(directories);
            if (currentJre == null) {
                log.warn("Current JRE not found, cleanup aborted.");
                return;
            }
            log.info("Current JRE path is: " + currentJre.getAbsolutePath());

            for (File jre : directories) {
                String jrePath = jre.getAbsolutePath();
                // Paths are compared as absolute strings, and all entries share one parent, so
                // only the chosen entry matches.
                if (!jrePath.equals(currentJre.getAbsolutePath())) {
                    deleteJre(jre);
                }
            }

            deleteJre(new File(installationPath, "java"));
            deleteJre(new File(installationPath, "java64"));
            deleteJre(new File(installationPath, "jre"));
        } catch(Exception ex) {
            log.error("JRE cleanup failed.", ex);
        } finally {
            log.info("JRE cleanup finished.");
        }
    }

    /**
     * Anything that is not an existing directory is skipped quietly, so missing legacy folders are
     * no error. An IOException from deletion is logged and the caller goes on with the next
     * folder.
     */
    private void deleteJre(File jre) {
        if (!jre.isDirectory()) {
            return;
        }
        String jrePath = jre.getAbsolutePath();

        log.info("Removing old JRE: " + jrePath);

        try {
            FileUtils.deleteDirectory(jre);
        } catch (IOException e) {
            log.warn("Failed to remove old JRE: " + jrePath, e);
        }
    }
}
