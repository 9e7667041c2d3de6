/*
 * Creates and owns the three step models and the wizard's completed flag. create reads the
 * BACKUP_WIZARD_HIDDEN_STEPS default as comma-separated step ids and builds each model, with
 * visibility set from that list. The optimisation step is additionally restricted to the server
 * edition. isEmpty uses the same list to tell whether any step would be shown. save delegates to
 * the visible models.
 */
package com.jalvelio.agentconsole.wizard.backup.model;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.settings.UserSettings;

import java.util.Arrays;
import java.util.List;

public class BackupWizardModel {

    private final BackupScheduleModel scheduleModel;
    private final BackupOptimisationModel optimisationModel;
    private final BackupSummaryModel summaryModel;
    /**
     * False until BackupWizardPageFactory sets it on cancel or finish.
     */
    private boolean completed;

    public BackupWizardModel(final BackupScheduleModel scheduleModel,
            final BackupOptimisationModel optimisationModel, final BackupSummaryModel summaryModel) {
        this.summaryModel = summaryModel;
        this.optimisationModel = optimisationModel;
        this.scheduleModel = scheduleModel;
        this.completed = false;
    }

    public void setCompleted(final boolean value) {
        this.completed = value;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public BackupScheduleModel getScheduleModel() {
        return scheduleModel;
    }

    public BackupOptimisationModel getOptimisationModel() {
        return optimisationModel;
    }

    public BackupSummaryModel getSummaryModel() {
        return summaryModel;
    }

    /**
     * A hidden step's settings are left as they were.
     */
    public void save(final UserSettings settings) {
        if (scheduleModel.isVisible())
            scheduleModel.save(settings);

        if (optimisationModel.isVisible())
            optimisationModel.save(settings);

        if (summaryModel.isVisible())
            summaryModel.save(settings);

    }

    /**
     * In the server edition, all three step ids must be listed as hidden. Otherwise the
     * optimisation step is never shown, so hiding schedule and summary is enough, and a locked
     * "scheduler" alone also counts as empty.
     */
    public static boolean isEmpty() {
        AppDefaultsI defaults = Manager.getInstance().getCoreFactory().getDefaults();
        List<String> hiddenPages =
                Arrays.asList(defaults.getString("BACKUP_WIZARD_HIDDEN_STEPS", "").split(","));

        if (Manager.isServerEdition()) {
            return hiddenPages.containsAll(Arrays.asList(BackupScheduleModel.ID,
                    BackupOptimisationModel.ID, BackupSummaryModel.ID));
        }

        return hiddenPages.containsAll(Arrays
                .asList(BackupScheduleModel.ID, BackupSummaryModel.ID))
                || LockDown.isLocked("scheduler");
    }

    public static BackupWizardModel create() throws Exception {
        AppDefaultsI defaults = Manager.getInstance().getCoreFactory().getDefaults();
        List<String> hiddenPages =
                Arrays.asList(defaults.getString("BACKUP_WIZARD_HIDDEN_STEPS", "").split(","));
        UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        Plugin[] plugins = Manager.getInstance().getRegisteredPlugins();

        // Any exception from the schedule lookup propagates out of create.
        BackupScheduleModel scheduleModel = BackupScheduleModel.create();
        scheduleModel.setVisible(!hiddenPages.contains(BackupScheduleModel.ID));

        BackupOptimisationModel optimisationModel = BackupOptimisationModel.create(settings);
        // Outside the server edition, this step stays hidden whatever the hidden-steps list says.
        optimisationModel.setVisible(Manager.isServerEdition()
                && !hiddenPages.contains(BackupOptimisationModel.ID));

        WorkingFoldersModel workingFoldersModel = WorkingFoldersModel.create(settings);

        PluginsModel pluginsModel = PluginsModel.create(plugins);

        BackupSummaryModel summaryModel =
                new BackupSummaryModel(scheduleModel, optimisationModel, workingFoldersModel,
                        pluginsModel);
        summaryModel.setVisible(!hiddenPages.contains(BackupSummaryModel.ID));

        return new BackupWizardModel(scheduleModel, optimisationModel, summaryModel);
    }
}
