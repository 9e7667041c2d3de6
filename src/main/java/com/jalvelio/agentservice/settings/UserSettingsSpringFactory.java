/*
 * Spring FactoryBean that supplies the user settings held by the manager from BackupCoreFactory.
 * Because isSingleton returns true, Spring asks for the object once and reuses that instance.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

import org.springframework.beans.factory.FactoryBean;

public class UserSettingsSpringFactory implements FactoryBean<UserSettings> {

    public UserSettings getObject() throws Exception {
        return BackupCoreFactory.getUserSettingsManager().getUserSettings();
    }

    public Class<?> getObjectType() {
        return UserSettings.class;
    }

    public boolean isSingleton() {
        return true;
    }
}
