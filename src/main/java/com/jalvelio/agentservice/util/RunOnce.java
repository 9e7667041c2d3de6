package com.jalvelio.agentservice.util;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.invoke.constructs.Command;

import org.apache.log4j.Logger;

/**
 * Class which helps to run things just once.
 * Can be configured in which context the command runs (GUI, Service, or both)
 */
public final class RunOnce {
    private final String marker;
    private final Command command;
    private final Context context;

    public static enum Context {
        GUI_ONLY("guictx") {
            @Override
            boolean isInContext() {
                return isGUIContext();
            }
        },
        SERVICE_ONLY("servctx") {
            @Override
            boolean isInContext() {
                // Any process that is not in the foreground counts as the service.
                return !isGUIContext();
            }
        },
        GUI_OR_SERVICE("appctx") {
            @Override
            boolean isInContext() {
                return true;
            }
        };

        public final String markerPostfix;

        Context(String postfix) {
            this.markerPostfix = postfix;
        }

        protected boolean isGUIContext() {
            return BackupCoreFactory.getContext().isForeground();
        }

        abstract boolean isInContext();
    }

    /**
     * Create a RunOnce Instance
     * Option to specify run context (GUI vs Service)
     * @param markerName name of the marker to use. Will be postfixed with the runContext
     * @param runContext whether we run only in GUI or in service or in both
     * @param command to run if not already ran.
     */
    public RunOnce(String markerName, Context runContext, Command command) {
        // The context postfix keeps separate flags per context: "migrate" with GUI_ONLY uses the
        // key "migrateguictx".
        this.marker = markerName + runContext.markerPostfix;
        this.command = command;
        this.context = runContext;
    }

    /**
     * Run the command if we have not ran it before and we are applicable for the current context
     */
    public void runIfApplicable() {
        if (context.isInContext()) {
            UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
            boolean alreadyDoneIt = settings.getBoolean(this.marker, false);
            if (!alreadyDoneIt) {
                // The flag is set and saved before execute, so a command that throws is not
                // retried. If the save fails, only a warning is logged, and the command may run
                // again at the next start.
                settings.setBoolean(this.marker, true);
                try {
                    BackupCoreFactory.getUserSettingsManager().saveUserSettings();
                } catch (Exception e) {
                    Logger.getLogger(RunOnce.class).warn("Exception", e);
                }
                this.command.execute();
            }
        }
    }

    /**
     * Convenience static method for running the passed command at most once.
     * @param markerName name of the marker to use
     * @param runContext context in which the command may run
     * @param command to run if not already ran
     */
    public static void runIfApplicable(String markerName, Context runContext, Command command) {
        // Builds a fresh instance per call. The only state that persists between runs is the user
        // setting named by the marker.
        RunOnce r = new RunOnce(markerName, runContext, command);
        r.runIfApplicable();
    }
}
