package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.restore.RestoreFileCallback;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.util.text.FormatUtils;

import java.awt.Component;
import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * Restore callback that logs failures to create directories or files and asks the user whether an
 * existing file should be overwritten.
 */
class DefaultRestoreFileCallbackImpl implements RestoreFileCallback {

    /**
     * A formatter used to format status messages with text parameters
     */
    private MessageFormat mformat;
    /**
     * A format for logging dates of files
     */
    private DateFormat longformat;
    /**
     * The graphic component which owns this file callback object.
     * This is used to calculate the location of the dialogs.
     */
    private Component owner;
    /**
     * For log messages
     */
    private Logger logger;
    /**
     * resources for localization
     */
    private MessageBundle messages;

    public DefaultRestoreFileCallbackImpl(final Component owner, final Logger logger) {
        // One formatter is shared by all methods. Each method applies its own pattern before
        // formatting.
        mformat = new MessageFormat("");
        messages = AppLocale.getCurrent().getMainRes();

        this.owner = owner;
        this.logger = logger;
        longformat = FormatUtils.getLongDateFormat();
    }

    /**
     * unable to create a directory that we need
     * @return true - always
     */
    @Override
    public boolean createDirFail(final File f) {
        // Create dir failure.
        final Object margs[] = {f.getPath()};
        mformat.applyPattern(messages.getString("PG_D_CREATE_DIR_FAIL_TEMPLATE"));
        logger.prlogErr(mformat.format(margs));

        return true;

    }

    /**
     * unable to create a restore file
     * @return true - always
     */
    @Override
    public boolean createFileFail(final File file) {

        // Error opening the file to write.
        final Object margs[] = {file.toString()};
        mformat.applyPattern(messages.getString("PG_D_CREATE_FILE_FAIL_TEMPLATE"));
        final String s = mformat.format(margs);
        // The same warning goes to both logger outputs.
        logger.prlogWarn(s);
        logger.logWarning(s);

        return true;
    }

    @Override
    public int fileExists(final File oldfile, final RestoreSetEntry newfile) {
        String name = oldfile.getAbsolutePath();
        // Paths longer than 150 characters are shortened to their first 100 characters, "...", a
        // separator and the file name. A 200-character path therefore keeps only its start and its
        // name.
        if (name.length() > 150)
            name = name.substring(0, 100) + "..." + File.separatorChar + oldfile.getName();

        final String message = name + " " + messages.getString("exists") + "\n"
                + messages.getString("PG_D_Date:") + " "
                + longformat.format(new Date(oldfile.lastModified()))
                + " " + messages.getString("PG_D_Size:") + " "
                + FormatUtils.formatDiskSize(oldfile.length())
                + "\n" + messages.getString("PG_D_Restored_file_date:") + " "
                + longformat.format(new Date(newfile.getLastModifiedTime()))
                + "\n" + messages.getString("Overwrite_file");

        // The dialog is built on the calling thread but shown on the event thread.
        final ThreadSafeJOptionPane sop =
                new ThreadSafeJOptionPane(owner, message);

        // show the dialog on the event thread and wait for the answer; failures are ignored
        try {
            SwingUtilities.invokeAndWait(sop);
        } catch (final Exception e) {
        }

        // Returned even when the dialog could not be shown. In that case the value is what
        // ThreadSafeJOptionPane holds without a user answer.
        return sop.getResult();
    }

}
