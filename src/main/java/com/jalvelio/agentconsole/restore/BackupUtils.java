package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

class BackupUtils {
    // hide utility class constructor
    private BackupUtils() {
    }

    /**
     * check if the connection set has been setup
     * @return true if setup
     */
    public static boolean isAccountSetupOk() {
        // Only the existence of the connection file is checked. Its contents are not read.
        final File conset = Files.getFile(Files.CONNECTION_FILE);

        return conset.exists() ? true : false;
    }

    /**
     * Format the last backup time
     * @return a string with the date & time of the last backup
     */

    public static String formatLastBackupTime() {
        final File f = Files.getFile(Files.OLD_INDEX);

        // The modification time of the old index file counts as the last backup time. An empty
        // string is returned when the file is missing, so callers can append the result
        // unconditionally.
        if (f.exists()) {
            final Date date = new Date(f.lastModified());
            // Month names follow the application locale. The result has a leading space and
            // parentheses around the date.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy, HH:mm:ss", AppLocale.getCurrent().getLocale());
            return " (" + dateFormat.format(date) + ')';
        }

        return "";
    }

    /**
     * Formats the backup time into a string
     * @param date date to be formatted
     * @return formatted datetime string
     */
    public static String formatBackupTime(final Date date) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy, HH:mm:ss", AppLocale.getCurrent().getLocale());
        return " (" + dateFormat.format(date) + ')';
    }
}
