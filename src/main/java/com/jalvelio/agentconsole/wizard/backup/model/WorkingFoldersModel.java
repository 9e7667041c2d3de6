/*
 * Groups four working-folder models in final fields: temp, cache, database and logs. The static
 * factory builds each one from its own user setting key through WorkingFolderModel.create and
 * passes them to the constructor in that fixed order. The getters return those same instances.
 * Each request for the default validator makes a new DefaultWorkingFolderValidator.
 */
package com.jalvelio.agentconsole.wizard.backup.model;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

public class WorkingFoldersModel {
    private final WorkingFolderModel tempFolder;
    private final WorkingFolderModel cacheFolder;
    private final WorkingFolderModel databaseFolder;
    private final WorkingFolderModel logsFolder;

    public WorkingFoldersModel(WorkingFolderModel tempFolder, WorkingFolderModel cacheFolder, WorkingFolderModel databaseFolder, WorkingFolderModel logsFolder) {
        this.tempFolder = tempFolder;
        this.cacheFolder = cacheFolder;
        this.databaseFolder = databaseFolder;
        this.logsFolder = logsFolder;
    }

    public WorkingFolderModel getTempFolder() {
        return tempFolder;
    }

    public WorkingFolderModel getCacheFolder() {
        return cacheFolder;
    }

    public WorkingFolderModel getDatabaseFolder() {
        return databaseFolder;
    }

    public WorkingFolderModel getLogsFolder() {
        return logsFolder;
    }

    public static WorkingFoldersModel create(UserSettings settings) {
        // The temp folder comes from BACKUP_TOBACKUP_DIR. The four results go to the constructor
        // by position, so swapping two arguments would mix up folders without any error.
        WorkingFolderModel tempModel = WorkingFolderModel.create(UserSetting.BACKUP_TOBACKUP_DIR, settings);
        WorkingFolderModel cacheModel = WorkingFolderModel.create(UserSetting.BACKUP_CACHE_DIR, settings);
        WorkingFolderModel databaseModel = WorkingFolderModel.create(UserSetting.DB_DIR, settings);
        WorkingFolderModel logsModel = WorkingFolderModel.create(UserSetting.LOG_DIR, settings);

        return new WorkingFoldersModel(tempModel, cacheModel, databaseModel, logsModel);
    }

    /**
     * A new validator is built on every call; nothing here caches or shares it.
     */
    public DefaultWorkingFolderValidator getDefaultFolderValidator() {
        return new DefaultWorkingFolderValidator();
    }
}
