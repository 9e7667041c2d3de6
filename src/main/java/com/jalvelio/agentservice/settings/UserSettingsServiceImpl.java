/*
 * Merges two property stores into one settings object: the user store gives the base values, and
 * the profiled store gives values that override them, except for keys in the unprofileable set.
 * The public constructor loads both stores and builds a SupersedableProperties with the profiled
 * map as its overruling layer. It then copies that map into the inherited profiledSettings and
 * switches overriding on or off from "profiling.on". assignProfiledSettings replaces the
 * overruling layer and the inherited map together and saves at once. save writes both stores, and
 * writes an empty profiled store when profiling is off. Clones are rebuilt from the current
 * properties and share the same two stores.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.setting.SupersedableProperties;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UserSettingsServiceImpl extends AbstractUserSettings {

    /**
     * isProfiled always answers false for these keys. The set is also handed to every
     * SupersedableProperties built in buildMap. It holds only the connection proxy key.
     */
    private static final Set<String> UNPROFILEABLE_SETTINGS = new HashSet<String>(5);
    static {
        UNPROFILEABLE_SETTINGS.add(UserSetting.CONNECTION_PROXY.getKey());
    }

    private final PropertyStore userSettingsStore;
    private final PropertyStore profiledSettingsStore;

    /**
     * The merged view that every read and save goes through. It is replaced only in the
     * constructor chain.
     */
    private SupersedableProperties properties;

    public UserSettingsServiceImpl(PropertyStore userSettingsStore, PropertyStore profiledSettingsStore) throws IOException {
        // Both stores are read before the chained constructor runs. A store that yields no entries
        // becomes null, which makes buildMap fall back to its built-in defaults.
        this(loadSettings(userSettingsStore), loadSettings(profiledSettingsStore), userSettingsStore, profiledSettingsStore);
    }

    private UserSettingsServiceImpl(final Map<String, Object> userSettings, final Map<String, Object> profiledSettings, final PropertyStore userSettingsStore, final PropertyStore profiledSettingsStore) {
        this(buildMap(userSettings, profiledSettings), userSettingsStore, profiledSettingsStore);

        // Keeps the inherited profiledSettings map equal to the overruling layer that buildMap set
        // up from the same input.
        if (profiledSettings != null)
            this.profiledSettings.putAll(profiledSettings);

        // Runs after the chained constructors, so getBoolean reads the merged properties. true is
        // passed as the fallback argument.
        properties.setEnabled(getBoolean("profiling.on", true));
    }

    private UserSettingsServiceImpl(final SupersedableProperties userSettings, final PropertyStore userSettingsStore, final PropertyStore profiledSettingsStore) {
        super(userSettings);
        this.properties = userSettings;
        this.userSettingsStore = userSettingsStore;
        this.profiledSettingsStore = profiledSettingsStore;
    }

    /**
     * The profiled map is copied into a fresh map, so later changes to the caller's map do not
     * reach the overruling layer. User values are added on top of it.
     */
    private static SupersedableProperties buildMap(final Map<String, Object> userSettings, final Map<String, Object> profiledSettings) {
        final Map<String, Object> profile = new HashMap<String, Object>(UserSetting.values().length);
        if (profiledSettings != null)
            profile.putAll(profiledSettings);

        final SupersedableProperties properties = new SupersedableProperties(profile, UNPROFILEABLE_SETTINGS);
        if (userSettings != null) {
            properties.putAll(userSettings);
        } else {
            // With no stored user settings, seven defaults are written as strings instead. For
            // example, BACKUP_MAX_RETRY becomes "4" and BACKUP_SEGMENTED_BACKUP becomes "false".
            properties.put(UserSetting.BACKUP_MAX_RETRY.getKey(), "4");
            properties.put(UserSetting.BACKUP_CACHE_TIME.getKey(), "14");
            properties.put(UserSetting.BACKUP_PRIORITY.getKey(), "4");
            properties.put(UserSetting.BACKUP_SEGMENT_LIMIT.getKey(), "10");
            properties.put(UserSetting.SECURITY_LAST_LEVEL.getKey(), "0");
            properties.put(UserSetting.BACKUP_SEGMENTED_BACKUP.getKey(), "false");
            properties.put(UserSetting.CONNECTION_USE_DEFAULT_PROXY.getKey(), "true");
        }
        return properties;
    }

    /**
     * The map is sized to the number of UserSetting constants. Returning null for an empty load
     * lets buildMap tell "nothing stored" apart from stored values.
     */
    private static Map<String, Object> loadSettings(final PropertyStore propertyStore) {
        Map<String, Object> result = new HashMap<String, Object>(UserSetting.values().length);
        SupersedableProperties.load(result, propertyStore);
        return result.isEmpty() ? null : result;
    }

    public void assignProfiledSettings(final String profiledSettings) {
        assignProfiledSettings(parseTextAsMap(profiledSettings));
    }

    /**
     * Synchronized so the overruling layer and profiledSettings are swapped together. A null
     * argument leaves an empty copy, which clears all overrides. Both are updated before save so
     * the new profile is what gets written. A save failure is only logged, so the in-memory change
     * stays in place.
     */
    public synchronized void assignProfiledSettings(final Map<String, Object> newProfiledSettings) {
        final Map<String, Object> copy = new HashMap<String, Object>();
        if (newProfiledSettings != null)
            copy.putAll(newProfiledSettings);

        properties.setOverrulingProperties(copy);
        profiledSettings.clear();
        profiledSettings.putAll(copy);
        try {
            save();
        } catch (IOException e) {
            Logger.getLogger(UserSettingsServiceImpl.class).error("Could not save profiled settings", e);
        }
    }

    public UserSettings cloneSettings() {
        return new UserSettingsServiceImpl(properties, profiledSettings, userSettingsStore, profiledSettingsStore);
    }

    @Override
    public UserSettings cloneSettings(final Map<String, Object> profiledSettings) {
        // A null argument keeps the current profile in the clone.
        return new UserSettingsServiceImpl(properties, profiledSettings != null ? profiledSettings : this.profiledSettings, userSettingsStore, profiledSettingsStore);
    }

    @Override
    public boolean isProfiled(final String key) {
        if (UNPROFILEABLE_SETTINGS.contains(key))
            return false;
        return properties.isOverrided(key);
    }

    @Override
    public void save() throws IOException {
        properties.store(userSettingsStore);
        if (isProfilingUsed()) {
            SupersedableProperties.store(profiledSettings, profiledSettingsStore);

        } else {
            SupersedableProperties.store(Collections.<String, Object>emptyMap(), profiledSettingsStore);
        }

        super.save();
    }

    @Override
    public void setProfilingUsed(boolean profilingUsed) {
        // Turning profiling off also clears every override and saves through
        // assignProfiledSettings. The cast picks the map overload for the null argument.
        super.setProfilingUsed(profilingUsed);
        properties.setEnabled(profilingUsed);
        if (!profilingUsed)
            assignProfiledSettings((HashMap) null);
    }

}
