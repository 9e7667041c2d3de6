/*
 * Read-only view used by the summary step over the other step models. It forwards the schedule
 * lines, the optimisation visibility and text key, the plugin model, and the paths of four working
 * folders. It holds no settings of its own, and save leaves the settings untouched.
 */
package com.jalvelio.agentconsole.wizard.backup.model;

import com.jalvelio.agentconsole.wizard.backup.BackupWizardStep;
import com.jalvelio.agentframework.settings.UserSettings;

public class BackupSummaryModel {

    public static final String ID = BackupWizardStep.SUMMARY.getUid();

    /**
     * When built by BackupWizardModel.create, these are the same schedule and optimisation
     * instances the wizard model holds, so choices made on earlier pages appear here.
     */
    private final BackupScheduleModel scheduleModel;
    private final BackupOptimisationModel optimisationModel;
    private final WorkingFoldersModel workingFoldersModel;
    private final PluginsModel pluginsModel;
    private boolean visible = true;

    public BackupSummaryModel(final BackupScheduleModel scheduleModel,
            final BackupOptimisationModel optimisationModel,
            final WorkingFoldersModel workingFoldersModel, final PluginsModel pluginsModel) {
        this.scheduleModel = scheduleModel;
        this.optimisationModel = optimisationModel;
        this.workingFoldersModel = workingFoldersModel;
        this.pluginsModel = pluginsModel;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public Iterable<String> getSchedules() {
        // Recomputed on every call from the schedule's current state.
        return scheduleModel.getFormattedSchedules();
    }

    public PluginsModel getPluginsModel() {
        return pluginsModel;
    }

    public boolean isOptimizationVisible() {
        // Reports the optimisation step's visibility; getOptimisationSummaryTextKey still returns
        // a key when that step is hidden.
        return optimisationModel.isVisible();
    }

    public String getOptimisationSummaryTextKey() {
        return optimisationModel.getSummaryTextKey();
    }

    public String getTemporaryFolder() {
        return workingFoldersModel.getTempFolder().getPath();
    }

    public String getCacheFolder() {
        return workingFoldersModel.getCacheFolder().getPath();
    }

    public String getDatabaseFolder() {
        return workingFoldersModel.getDatabaseFolder().getPath();
    }

    public String getLogsFolder() {
        return workingFoldersModel.getLogsFolder().getPath();
    }

    public WorkingFoldersModel getWorkingFoldersModel() {
        return workingFoldersModel;
    }

    public void save(final UserSettings settings) {
    }
}
