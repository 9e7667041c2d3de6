/*
 * Path and profiled flag of a single working folder, both filled by create from one UserSetting.
 */
package com.jalvelio.agentconsole.wizard.backup.model;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

public class WorkingFolderModel {
    private String path;
    private boolean profiled;

    public String getPath() {
        return path;
    }

    public void setPath(final String tempFolder) {
        this.path = tempFolder;
    }

    public boolean isProfiled() {
        return profiled;
    }

    private void setProfiled(final boolean profiled) {
        this.profiled = profiled;
    }

    public static WorkingFolderModel create(final UserSetting setting, final UserSettings settings) {
        WorkingFolderModel model = new WorkingFolderModel();

        model.setPath(setting.getString(settings));
        // The profiled flag is set only here; setPath can replace the path later, but the flag
        // keeps the value read from the settings.
        model.setProfiled(setting.isProfiled(settings));

        return model;
    }
}
