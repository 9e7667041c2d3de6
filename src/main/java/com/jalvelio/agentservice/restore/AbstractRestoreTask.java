/*
 * Base for restore tasks. doTask stamps the start time, opens a per-run user log with the .rlog
 * extension, wraps it with the progress log in a task logger and then hands control to the
 * subclass's doRestore. Subclasses call configureExtractOptions from doRestore to turn the task
 * options into extraction settings, and RestoreFileCallbackImpl answers extraction callbacks. If
 * the log cannot be created, doRestore never runs. Any Throwable from doRestore is logged as a
 * restore failure, and the log is closed in every case once it is open.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.UserLog;
import com.jalvelio.agentframework.logging.UserLogImpl;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.RestoreFileCallback;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.logging.BasicTaskLogger;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

@TaskId(2)
abstract class AbstractRestoreTask extends AbstractServiceTask {

    private static Logger log4j = Logger.getLogger(AbstractRestoreTask.class);
    /**
     * Read once when the class loads, so later log level changes do not affect it.
     */
    private static final boolean DEBUG = log4j.isDebugEnabled();
    protected RestoreTaskOptions opts;
    protected com.jalvelio.agentframework.logging.Logger logger;
    protected ExtractOptions opt = new ExtractOptions();
    protected UserSettings settings;
    private Date startTime;

    public AbstractRestoreTask(RestoreTaskOptions options) {
        super(1);
        setTaskMessage("Restoring");
        // Kept equal to the @TaskId(2) annotation on the class.
        taskId = 2;
        this.opts = options;
    }

    @Override
    public String toString() {
        return Shortcuts.$S("R_T_Description");
    }

    public Date getStartTime() {
        // Throws IllegalStateException if called before doTask has run.
        Preconditions.checkState(startTime != null, "Task not yet started");
        return startTime;
    }

    @Override
    public void doTask() {
        startTime = new Date();
        UserLogImpl rl = null;
        MessageBundle mainRes, logRes;
        try {
            settings = Manager.getInstance().getCoreFactory().getUserSettings();
            mainRes = AppLocale.getCurrent().getMainRes();
            logRes = AppLocale.getCurrent().getLogRes();
            rl = new UserLogImpl(mainRes, logRes, settings, startTime, ".rlog");
        } catch (IOException io) {
            // On failure the user sees this message and an E:-prefixed progress entry, and the
            // task ends without restoring anything.
            setTaskMessage("Could not create log file");
            progressLog.add("E:Could not create log file");
            if (DEBUG)
                log4j.debug("Exception", io);
            return;
        }
        logger = new BasicTaskLogger(progressLog, (UserLog) rl);
        try {
            doRestore();
        } catch (Throwable e) {
            // Any Throwable, errors included, ends up here and is written to the user log instead
            // of escaping doTask.
            setTaskMessage("Restore failed");
            ((UserLog) rl).logError("Restore failed:" + e.getMessage(), e);
        } finally {
            ((UserLog) rl).close();
        }
    }

    protected abstract void doRestore();

    /**
     * Uses settings, which doTask assigns, so it must run from doRestore or later. Example: when
     * not restoring to the original location, an extract path of "  " trims to empty. Files then
     * go to the Restore folder under the state directory, which is created if missing and stored
     * as an absolute path.
     */
    protected void configureExtractOptions() {
        opt.original = false;
        opt.recurse = true;
        opt.extractpath = "Restore";
        opt.original = opts.isRestoreToOrginalLocation();

        if (opt.original) {
            opt.extractpath = "";
        } else {
            String extractpath = opts.getExtractPath();
            File extractdir;
            if (extractpath == null || extractpath.trim().equals("")) {
                extractdir = new File(Files.getStateDir(), "Restore");
            } else {
                extractdir = new File(extractpath);
            }
            extractdir.mkdirs();
            opt.extractpath = extractdir.getAbsolutePath();
        }

        // The compression choice is written into the user settings rather than into opt.
        UserSetting.RESTORE_COMPRESSION.setValue(settings, opts.isUseCompression());
        opt.overwrite = opts.isOverwrite();
        opt.restorePermissions = opts.isRestorePermissions();
        opt.recurse = opts.isRecurse();
        opt.restoreEmptyFolders = opts.isRestoreEmpty();
    }

    /**
     * Answers extraction callbacks with fixed decisions. A failure to create a folder or a file
     * returns true, and an existing file is overwritten or kept according to the flag given at
     * construction.
     */
    protected static class RestoreFileCallbackImpl implements RestoreFileCallback {

        private boolean overwrite;

        public RestoreFileCallbackImpl(boolean overwrite) {
            this.overwrite = overwrite;
        }

        @Override
        public boolean createDirFail(File dir) {
            return true;
        }

        @Override
        public boolean createFileFail(File file) {
            return true;
        }

        @Override
        public int fileExists(File oldfile, RestoreSetEntry newfile) {
            // 2 = overwrite the existing file, 3 = keep it
            if (overwrite)
                return 2;
            else
                return 3;
        }
    }
}
