/*
 * Builds a snapshot of the agent's configuration, environment and installed plugins, and returns
 * it as JSON. discoverSettings gathers live collaborators from static factories and accessors and
 * hands them to buildModel. buildModel can also be called directly with other instances.
 * buildModel reads the user settings and effective settings once, then derives each flag through a
 * small helper. It assembles the results into a DetectedSettingsModel, an OsDetailsModel, a merged
 * key-to-string settings map and a plugin list, all wrapped in one DiscoveredFeatureModel. Some
 * helpers are package-private, so they can be called on their own with a prepared UserSettings.
 */
package com.jalvelio.agentservice.upgrade.service;

import com.jalvelio.agentframework.core.AppGlobalsAccessor;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentservice.collector.BackupSetManager;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.plugin.PluginsManager;
import com.jalvelio.agentservice.upgrade.model.BackupType;
import com.jalvelio.agentservice.upgrade.model.DetectedSettingsModel;
import com.jalvelio.agentservice.upgrade.model.DiscoveredFeatureModel;
import com.jalvelio.agentservice.upgrade.model.Edition;
import com.jalvelio.agentservice.upgrade.model.OsDetailsModel;
import com.jalvelio.agentservice.upgrade.model.PatchMode;
import com.jalvelio.agentservice.upgrade.model.PluginModel;
import com.jalvelio.agentservice.util.BackupUtilsAccessor;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.PropertiesUtils;
import com.jalvelio.util.type.Cast;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service is responsible for collecting information on the agents backup configuration.
 * This includes general settings by checking the {@link UserSettings}
 * as well as some others that are not covered in the UserSettings.
 * It also adds the OS that is being used and the installed plugins.
 * <p>
 * This service fills a {@link DiscoveredFeatureModel} and serializes it to JSON.
 */
public class FeatureDiscoveryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureDiscoveryService.class);

    /**
     * The count of script entries. Each script is stored under SCRIPT_PREFIX plus a 1-based index,
     * so a count of 3 means keys scriptplugin.script.1 through scriptplugin.script.3.
     */
    static final String SCRIPT_COUNT = "scriptplugin.numscripts";
    static final String SCRIPT_PREFIX = "scriptplugin.script.";
    /**
     * Read as a raw settings key with default false, not through a UserSetting constant.
     */
    static final String WBADMIN_ENABLED = "plugin.wbadmin.enabled";

    /**
     * These three keys are looked up through AppGlobalsAccessor.getProperty to build the client
     * version and brand id.
     */
    static final String APP_VERSION = "app.version";
    static final String APP_BUILD_VERSION = "app.build.number";
    static final String APP_BRAND = "app.brand";

    /**
     * Reads current state from the factories each time it is called, so two calls can return
     * different JSON. A serialization failure propagates as JsonProcessingException.
     */
    public String discoverSettings() throws JsonProcessingException {
        final DiscoveredFeatureModel discoveredFeatureModel = buildModel(
                BackupCoreFactory.getUserSettingsManager(),
                BackupCoreFactory.getAccountSettings(),
                OperatingSystem.getLocalOperatingSystem(),
                BackupSetManagerFactory.getInstance(), new PluginsManager(),
                BackupCoreFactory.getContext(), AppGlobalsAccessor.INSTANCE,
                BackupUtilsAccessor.INSTANCE
        );

        // Uses a fresh ObjectMapper with default configuration, so which properties are omitted
        // depends only on the model classes' own Jackson annotations.
        return new ObjectMapper().writeValueAsString(discoveredFeatureModel);
    }

    public DiscoveredFeatureModel buildModel(
            UserSettingsManager userSettingsManager,
            Properties accountSettings,
            OperatingSystem operatingSystem,
            BackupSetManager backupSetManager,
            PluginsManager pluginsManager,
            RunContextI runContext,
            AppGlobalsAccessor appGlobalsAccessor,
            BackupUtilsAccessor backupUtilsAccessor) {

        // Every model built here carries the constant 1 as its first DiscoveredFeatureModel
        // argument.
        final int version = 1;
        final UserSettings userSettings = userSettingsManager.getUserSettings();
        // May be null; combineSettings then falls back to the raw stored user values.
        final Settings configSettings = userSettingsManager.getEffectiveSettings();

        // Returns DL outside the server edition. In the server edition it returns BO when the
        // backup API flag is on and SE when it is off.
        final Edition edition = isBackupOperatorEnabled(userSettings, runContext);
        final int backupSetCount = backupSetCount(backupSetManager);
        final BackupType backupType = determineBackupType(userSettings);
        // Must come after determineBackupType, because a STREAM backup type forces the cyclic flag
        // to false.
        final boolean cycleBackup = isCycleBackupUsed(userSettings, backupType);
        final PatchMode patchMode = determinePatchMode(userSettings);
        final boolean vpn = isVpnUsed(accountSettings);
        // The proxy is read once and shared by the type and authentication checks that follow.
        final Proxy proxySetting = getProxySetting(userSettings);
        final String proxyType = determineProxyType(proxySetting);
        final boolean proxyAuthentication = isProxyAuthenticated(proxySetting);
        final boolean remoteManagement = isRemoteManagementEnabled(userSettings);
        final boolean scriptsUsed = isScriptsUsed(userSettings);
        final boolean systemStateUsed = isSystemStateUsed(userSettings);
        final boolean customBackupPriority = isCustomBackupPriority(userSettings);
        final boolean minimumFreeSpaceUsed = isMinimumFreeSpaceUsed(userSettings);
        final boolean passwordCheckUsed = isPasswordCheckUsed(userSettings);
        final String clientVersion = getClientVersion(appGlobalsAccessor);
        final String brandId = getBrandId(appGlobalsAccessor);
        final String jvmVersion = getJVMVersion(backupUtilsAccessor);

        final DetectedSettingsModel detectedSettings = new DetectedSettingsModel(
                edition, backupSetCount, backupType, cycleBackup, patchMode, vpn, proxyType,
                proxyAuthentication, remoteManagement, scriptsUsed, systemStateUsed,
                customBackupPriority, passwordCheckUsed, minimumFreeSpaceUsed, clientVersion,
                brandId, jvmVersion
        );

        final OsDetailsModel osDetailsModel = new OsDetailsModel(
                operatingSystem.getName(), operatingSystem.getOsArchitecture(),
                operatingSystem.getOsVersion()
        );

        return new DiscoveredFeatureModel(version, osDetailsModel, detectedSettings,
                combineSettings(userSettings, configSettings), getPlugins(pluginsManager)
        );
    }

    /**
     * Produces one PluginModel (name and hex UID) per plugin, in the order the manager returns
     * them. If there are no plugins, the list is empty.
     */
    private List<PluginModel> getPlugins(PluginsManager pluginsManager) {
        final List<Plugin> plugins = pluginsManager.getPlugins();
        final List<PluginModel> pluginModels = new ArrayList<>();

        for (Plugin plugin : plugins) {
            pluginModels.add(new PluginModel(plugin.getName(), plugin.getHexUID()));
        }
        return pluginModels;
    }

    private Map<String, String> combineSettings(UserSettings userSettings, Settings configSettings) {
        // Keys are sorted without regard to case, and keys that differ only in case merge into one
        // entry. For "A.b" then "a.B", the map keeps the key "A.b" with the value from "a.B".
        TreeMap<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Object> setting : userSettings.entrySet()) {
            final String key = setting.getKey();

            if (configSettings == null) {
                // String.valueOf turns a null stored value into the text "null".
                settings.put(key, String.valueOf(setting.getValue()));
            } else {
                try {
                    final UserSetting option = userSettings.getOption(key);
                    // The Object cast pins the String.valueOf(Object) overload, so the effective
                    // value is rendered through its toString(), or as "null".
                    settings.put(key, String.valueOf((Object) configSettings.getSetting(option)));
                } catch (UserSetting.UserSettingNotFoundException e) {// scheduler.<day>, scriptplugin.*: no option, the value as stored
                    settings.put(key, String.valueOf(setting.getValue()));
                }
            }
        }
        return settings;
    }

    private Edition isBackupOperatorEnabled(UserSettings userSettings, RunContextI runContext) {
        if (runContext.isServerEdition()) {
            return UserSetting.BACKUP_ENABLE_BACKUPAPI.getBoolean(userSettings) ? Edition.BO : Edition.SE;
        }

        return Edition.DL;
    }

    private int backupSetCount(BackupSetManager backupSetManager) {
        // The count is the length of the listed backup set ID array.
        return backupSetManager.listBackupSets().getBackupSetIDs().length;
    }

    private BackupType determineBackupType(UserSettings userSettings) {
        // Minimize-disk-usage on means STREAM; off means STAGED.
        final boolean streamingBackup = UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getBoolean(userSettings);
        return streamingBackup ? BackupType.STREAM : BackupType.STAGED;
    }

    /**
     * All three conditions must hold. For example, STAGED with the loop flag on but segmented
     * backup off gives false.
     */
    boolean isCycleBackupUsed(UserSettings userSettings, BackupType backupType) {
        return backupType != BackupType.STREAM
                && UserSetting.BACKUP_SEGMENTED_LOOP.getBoolean(userSettings)
                && UserSetting.BACKUP_SEGMENTED_BACKUP.getBoolean(userSettings);
    }

    /**
     * Delta blocking off always gives BINARY, whatever the size and extension flags say. With
     * delta on, either filter flag gives BOTH, and neither gives DELTA. For example: delta on,
     * size limits off, extension exclusions on gives BOTH.
     */
    private PatchMode determinePatchMode(UserSettings userSettings) {
        final boolean deltaPatching = UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getBoolean(userSettings);
        final boolean sizeLimits = UserSetting.PATCH_DELTA_FILE_SIZE_ON.getBoolean(userSettings);
        final boolean extensionExclusions = UserSetting.PATCH_DELTA_FILE_EXT_ON.getBoolean(userSettings);

        if (!deltaPatching) {
            return PatchMode.BINARY;
        }

        if (sizeLimits || extensionExclusions) {
            return PatchMode.BOTH;
        }

        return PatchMode.DELTA;
    }

    private boolean isVpnUsed(Properties connProps) {
        // Reports the account settings' "dail" entry, converted by Cast.toBoolean, as the vpn
        // flag.
        return Cast.toBoolean(connProps.get("dail"));
    }

    private Proxy getProxySetting(UserSettings userSettings) {
        return UserSetting.CONNECTION_PROXY.getValue(userSettings, Proxy.class);
    }

    private String determineProxyType(Proxy proxySetting) {
        final Proxy.Type type = proxySetting.getType();
        // Reports only the constant's name(); host and credentials are never included.
        return type.name();
    }

    private boolean isProxyAuthenticated(Proxy proxySetting) {
        return proxySetting.useAuthentication();
    }

    private boolean isRemoteManagementEnabled(UserSettings userSettings) {
        return UserSetting.SERVICE_RPC_SERVER_START.getBoolean(userSettings);
    }

    boolean isScriptsUsed(UserSettings userSettings) {
        // With the count key absent the count defaults to 0, so the loop is skipped and the result
        // is false.
        final int num = userSettings.getInt(SCRIPT_COUNT, 0);

        for (int i = 0; i < num; i++) {
            // Indexes are 1-based: a count of 2 checks SCRIPT_PREFIX+1 and SCRIPT_PREFIX+2.
            // Missing entries are skipped, and the method returns true on the first enabled
            // script.
            final String script = userSettings.getString(SCRIPT_PREFIX + (i + 1), null);
            if (script != null && isScriptEnabled(script)) {
                return true;
            }
        }
        return false;
    }

    private boolean isScriptEnabled(String script) {
        // The stored script value is split on commas into properties. The script counts as enabled
        // only when an "enabled" entry parses as true, which Boolean.parseBoolean checks
        // case-insensitively. Any other value, or no entry at all, gives false.
        final Properties properties = PropertiesUtils.delimitedToProperties(script, ",");
        final Object enabled = properties.get("enabled");

        if (enabled != null && Boolean.parseBoolean((String) enabled)) {
            return true;
        }

        return false;
    }

    private boolean isSystemStateUsed(UserSettings userSettings) {
        // Reads the raw wbadmin key and defaults to false when it is absent.
        return userSettings.getBoolean(WBADMIN_ENABLED, false);
    }

    boolean isCustomBackupPriority(UserSettings userSettings) {
        // custom when background threading is on or priority / IO delay differ from 4 / 0
        return UserSetting.BACKUP_THREADING_BACKGROUND.getBoolean(userSettings)
                || UserSetting.BACKUP_PRIORITY.getInt(userSettings) != 4
                || UserSetting.BACKUP_IO_DELAY.getInt(userSettings) != 0;
    }

    private boolean isMinimumFreeSpaceUsed(UserSettings userSettings) {
        // Looks the value up by the setting's key with an explicit default of false, rather than
        // through the constant's own getBoolean.
        return userSettings.getBoolean(UserSetting.BACKUP_FREESPACE_ENSURE.getKey(), false);
    }

    private boolean isPasswordCheckUsed(UserSettings userSettings) {
        // just checks that our last security level is non-zero
        return userSettings.getInt(UserSetting.SECURITY_LAST_LEVEL.getKey(), 0) > 0;
    }

    private String getClientVersion(AppGlobalsAccessor appGlobalsAccessor) {
        // drops the first character of the version and appends the build number
        final String appVersion = appGlobalsAccessor.getProperty(APP_VERSION).trim();
        // At least two characters are needed; an empty or one-character version returns "". For
        // example, "a5.2" with build 130 gives "5.2.130".
        if (appVersion.length() > 1) {
            return appVersion.substring(1) + '.' + appGlobalsAccessor.getProperty(APP_BUILD_VERSION);
        }
        return "";
    }

    private String getBrandId(AppGlobalsAccessor appGlobalsAccessor) {
        // Returned unchanged; a null here leaves brandId out of the JSON through the model's
        // NON_EMPTY rule.
        return appGlobalsAccessor.getProperty(APP_BRAND);
    }

    private String getJVMVersion(BackupUtilsAccessor backupUtilsAccessor) {
        // Whatever version string the accessor chooses to report is passed through unchanged.
        return backupUtilsAccessor.getJvmVersionToReport();
    }
}
