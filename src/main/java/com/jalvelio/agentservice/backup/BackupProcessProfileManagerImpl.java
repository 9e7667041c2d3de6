/*
 * Applies a profile, given as a Properties map, to the agent's filters, lockdown settings and
 * scheduler user settings, then saves only the stores it changed. applyProfile walks every key
 * once. FILTERS.INC keys edit or delete named filters in the filter manager, FILTERS.EXC and
 * FILTERS.FILEDATE keys write into the lockdown properties, and SCHEDULER keys set user settings.
 * Three flags record which stores were touched. After the loop the user settings, the lockdown
 * file (followed by an exclusion-filter reload) and the filter manager are saved in that order,
 * each only if its flag is set.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.index.indexing.FilterManagerProvider;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.settings.Loader;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.type.Cast;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Provides backup job profile management functions.
 *
 * @see BackupProcessProfileManager
 */
public class BackupProcessProfileManagerImpl implements BackupProcessProfileManager {
    private static final Logger log = Logger.getLogger(BackupProcessProfileManagerImpl.class);

    /**
     * Keys are matched with startsWith. FILTERS_PREFIX also matches every FILTERS.* key, so it is
     * the outer test and the more specific prefixes are checked inside it.
     */
    private static final String FILTERS_INC_PREFIX = "FILTERS.INC";
    private static final String FILTERS_FILEDATE_PREFIX = "FILTERS.FILEDATE";
    private static final String FILTERS_EXC_PREFIX = "FILTERS.EXC";
    private static final String FILTERS_SELECTION_PREFIX = "FILTERS.SELECTION";
    private static final String FILTERS_PREFIX = "FILTERS";
    private static final String SCHEDULER_PREFIX = "SCHEDULER";
    private static final String SCHEDULER_TIME_PREFIX = "SCHEDULER.TIME";

    private final com.jalvelio.agentframework.logging.Logger logger;
    private final FilterManagerProvider filterManagerProvider;
    private final UserSettings userSettings;
    private final UserSettingsManager userSettingsManager;
    private final BackupProcessState state;

    public BackupProcessProfileManagerImpl(com.jalvelio.agentframework.logging.Logger logger,
                                           FilterManagerProvider filterManagerProvider,
                                           UserSettings userSettings,
                                           UserSettingsManager userSettingsManager,
                                           BackupProcessState state) {
        this.logger = logger;
        this.filterManagerProvider = filterManagerProvider;
        this.userSettings = userSettings;
        this.userSettingsManager = userSettingsManager;
        this.state = state;
    }

    @Override
    public void applyProfile(Properties nsProps) {
        log.debug("applyNSProfile: start");
        // The one filter manager fetched here receives every filter edit in the loop, and the same
        // instance is later reloaded and saved.
        FilterManagerI filterManager = this.filterManagerProvider.getFilterManager();
        Enumeration<?> keys = nsProps.keys();

        PropertyStore lockDownPropertyStore = PropertyStore.getLockDownPropertyStore();
        // Lockdown values are gathered into these properties during the loop and written out in a
        // single save after it.
        Properties lockDownProps = lockDownPropertyStore.getPropertiesOrDefaults();

        String key;
        // flags for the settings that need saving
        boolean fModified = false;
        boolean sModified = false;
        boolean lModified = false;

        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();

            log.debug("applyNSProfile: key - " + key);

            if (key.startsWith(FILTERS_PREFIX)) {
                if (log.isDebugEnabled()) {
                    log.debug(key + " : " + nsProps.get(key));
                }
                // apply profiled filter:
                if (key.startsWith(FILTERS_INC_PREFIX)) {
                    // Set before validation, so the filter manager is saved even when the spec is
                    // invalid and nothing was changed.
                    fModified = true; // need save settings
                    // Skips the prefix and the one separator character after it, so the key
                    // FILTERS.INC.docs yields the filter name docs.
                    String fName = key.substring(FILTERS_INC_PREFIX.length() + 1);
                    String fSpec = (String) nsProps.get(key);
                    logger.logDebug("Applying profiled filter " + fName + '=' + fSpec);

                    // A blank spec skips validation and means delete. A non-blank spec must pass
                    // Filter.isValidFilterSpec, or it is only logged as a warning and skipped.
                    if (fSpec.trim().length() != 0 && !Filter.isValidFilterSpec(fSpec)) {
                        logger.logWarning("Invalid dynamic profile filter " + fName + " spec: " + fSpec);
                    } else {
                        if (fSpec.trim().length() == 0) {
                            FilterI filter = filterManager.getFilter(fName);
                            // do delete
                            filterManager.removeFilter(filter);
                        } else {
                            filterManager.getFilter(fName).setDefinition((String) nsProps.get(key));
                        }
                    }
                }
                // apply profiled exclusion filter:
                else if (key.startsWith(FILTERS_EXC_PREFIX)) {
                    lModified = true; // need save settings
                    String fSpec = (String) nsProps.get(key);
                    logger.logDebug("Applying profiled exclusion filter " + fSpec);
                    if (fSpec.trim().length() != 0 && !Filter.isValidFilterSpec(fSpec)) {
                        logger.logWarning("Invalid dynamic profile exclusion filter spec: " + fSpec);
                    } else {
                        // The exclusion spec replaces the whole filetypes lockdown value. A blank
                        // spec passes the check above and is stored as is.
                        lockDownProps.put("filetypes", fSpec);
                    }
                }
                // apply file date filter
                else if (key.startsWith(FILTERS_FILEDATE_PREFIX)) {
                    lModified = true; // need save settings
                    // Stored as the raw property value, with no validation.
                    lockDownProps.put("excludedate", nsProps.get(key));
                }
                // selection filter
                else if (key.startsWith(FILTERS_SELECTION_PREFIX)) {
                    // ignored
                }
            }
            // apply scheduler settings
            else if (key.startsWith(SCHEDULER_PREFIX)) {
                // Any SCHEDULER key marks the user settings for saving, even one that matches
                // neither branch below.
                sModified = true; // need save settings
                if (key.equals("SCHEDULER.ACTIVE")) {
                    UserSetting.SCHEDULER_ACTIVE.setValue(userSettings, Cast.toBoolean(nsProps.get(key)));
                } else if (key.equals(SCHEDULER_TIME_PREFIX)) {
                    UserSetting.SCHEDULER_TIME.setValue(userSettings, nsProps.get(key));
                }
            }
        }

        if (sModified) {
            BackupProcessUtils.saveUserSettings(this.userSettingsManager, this.logger, this.state);
        }

        if (lModified) {
            try {
                // update settings file and reload in memory
                Loader.saveLockdownSettings(lockDownProps);
                // Inside the same try, so the in-memory exclusion filter is reloaded only after
                // the lockdown file was saved without an IOException.
                filterManager.reloadExclusionsFilter();
            } catch (IOException ioe) {
                String msg = "Failed to save profile update settings";
                logger.logError(msg, ioe);
                logger.prlog(msg);
            }
        }

        if (fModified) {
            try {
                filterManager.save();
            } catch (IOException ioe) {
                String msg = "Failed to save profile settings";
                logger.logError(msg, ioe);
                logger.prlog(msg);
            }
        }
    }

}
