/*
 * Holds the optimisation step's two choices, connection type and minimisation strategy, and
 * converts them to and from user settings. create maps BACKUP_MINIMIZE_DISKUSAGE true to LAN and
 * false to INTERNET, and compression level 1 to TimeAndDiskUsage and any other level to
 * TransferSize. The defaults LAN and TransferSize stay when a setting is undefined. create also
 * records whether the stored combination is one that save itself writes. save applies the reverse
 * mapping and forces the thread count to 0.
 */
package com.jalvelio.agentconsole.wizard.backup.model;

import static com.jalvelio.agentframework.settings.UserSetting.BACKUP_COMPRESSION_LEVEL;
import static com.jalvelio.agentframework.settings.UserSetting.BACKUP_MINIMIZE_DISKUSAGE;
import static com.jalvelio.agentframework.settings.UserSetting.COMPRESSION_THREAD_COUNT;
import static com.jalvelio.agentframework.settings.UserSetting.PATCH_ENABLE_DELTA_BLOCKING;

import com.jalvelio.agentconsole.wizard.backup.BackupWizardStep;
import com.jalvelio.agentframework.settings.UserSettings;

public class BackupOptimisationModel {

    public static final String ID = BackupWizardStep.OPTIMIZATION.getUid();

    /**
     * Fixed at construction; in create it comes from checkCompatibility on the settings as read.
     */
    private final boolean compatible;
    private boolean visible;

    private ConnectionType connectionType;
    /**
     * Its setter is private, so only create can set it, and only when the disk-usage setting is
     * profiled.
     */
    private boolean connectionTypeProfiled;

    private MinimisationStrategy minimisationStrategy;

    public BackupOptimisationModel(final boolean compatible) {
        this.connectionType = ConnectionType.LAN;
        // Starting values, kept by create when the matching setting is undefined.
        this.minimisationStrategy = MinimisationStrategy.TransferSize;
        this.visible = true;
        this.compatible = compatible;
    }

    public boolean isCompatible() {
        return compatible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(final ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isConnectionTypeProfiled() {
        return connectionTypeProfiled;
    }

    private void setConnectionTypeProfiled(final boolean profiled) {
        this.connectionTypeProfiled = profiled;
    }

    public MinimisationStrategy getMinimisationStrategy() {
        return minimisationStrategy;
    }

    public void setMinimisationStrategy(final MinimisationStrategy minimisationStrategy) {
        this.minimisationStrategy = minimisationStrategy;
    }

    public String getSummaryTextKey() {
        // Built from the enum constant names; TransferSize over LAN gives the key suffix
        // MinimiseTransferSizeOverLAN, so renaming a constant changes the key looked up.
        return "BACKUP_SETTINGS_OPTIMISATION_SUMMARY_Minimise" + minimisationStrategy + "Over" + connectionType;
    }

    public String getSummaryDescriptionKey() {
        return "BACKUP_SETTINGS_OPTIMISATION_DESCRIPTION_Minimise" + minimisationStrategy + "Over" + connectionType;
    }

    public boolean isResumeSupported() {
        return getConnectionType() == ConnectionType.INTERNET;
    }

    public static BackupOptimisationModel create(final UserSettings settings) {
        boolean compatible = checkCompatibility(settings);
        BackupOptimisationModel model = new BackupOptimisationModel(compatible);

        // The profiled and merely defined branches apply the same mapping; only the profiled
        // branch also sets connectionTypeProfiled.
        if (BACKUP_MINIMIZE_DISKUSAGE.isProfiled(settings)) {
            model.setConnectionTypeProfiled(true);
            model.setConnectionType(BACKUP_MINIMIZE_DISKUSAGE.getBoolean(settings)
                    ? ConnectionType.LAN
                    : ConnectionType.INTERNET);
        } else if (BACKUP_MINIMIZE_DISKUSAGE.isDefined(settings)) {
            model.setConnectionType(BACKUP_MINIMIZE_DISKUSAGE.getBoolean(settings)
                    ? ConnectionType.LAN
                    : ConnectionType.INTERNET);
        }

        if (BACKUP_COMPRESSION_LEVEL.isDefined(settings)) {
            // Only level 1 selects TimeAndDiskUsage; 2, 0 or any other value selects TransferSize.
            model.setMinimisationStrategy(BACKUP_COMPRESSION_LEVEL.getInt(settings) == 1
                    ? MinimisationStrategy.TimeAndDiskUsage
                    : MinimisationStrategy.TransferSize);
        }

        return model;
    }

    /**
     * Accepts exactly the combinations save can produce. The thread count must be 0. With minimise
     * disk usage on, the level must be 1 or 2. With it off, the level must be 1 when delta
     * blocking is on and 2 when it is off. For example, disk usage off, delta blocking on and
     * level 2 returns false.
     */
    private static boolean checkCompatibility(final UserSettings settings) {
        if (COMPRESSION_THREAD_COUNT.getInt(settings) != 0)
            return false;

        if (BACKUP_MINIMIZE_DISKUSAGE.getBoolean(settings)) {
            int compressionLevel = BACKUP_COMPRESSION_LEVEL.getInt(settings);

            if (compressionLevel != 1 && compressionLevel != 2)
                return false;
        } else {
            int compressionLevel = BACKUP_COMPRESSION_LEVEL.getInt(settings);

            if (PATCH_ENABLE_DELTA_BLOCKING.getBoolean(settings)) {
                if (compressionLevel != 1)
                    return false;
            } else {
                if (compressionLevel != 2)
                    return false;
            }
        }

        return true;
    }

    public void save(final UserSettings settings) {
        // Written on every save, which satisfies the first condition checkCompatibility tests.
        COMPRESSION_THREAD_COUNT.setValue(settings, 0);
        switch (getConnectionType()) {
            case LAN:
                BACKUP_MINIMIZE_DISKUSAGE.setValue(settings, true);
                break;
            case INTERNET:
                BACKUP_MINIMIZE_DISKUSAGE.setValue(settings, false);
                break;
        }

        switch (getMinimisationStrategy()) {
            case TimeAndDiskUsage:
                BACKUP_COMPRESSION_LEVEL.setValue(settings, 1);
                break;
            case TransferSize:
                BACKUP_COMPRESSION_LEVEL.setValue(settings, 2);
                break;
        }

        // Delta blocking is only set for internet connections, after the values above
        if (getConnectionType() == ConnectionType.INTERNET) {
            // For LAN, delta blocking keeps its prior value, and checkCompatibility ignores it in
            // that case; for INTERNET, TimeAndDiskUsage turns it on alongside level 1, and
            // TransferSize turns it off alongside level 2.
            switch (getMinimisationStrategy()) {
                case TimeAndDiskUsage:
                    PATCH_ENABLE_DELTA_BLOCKING.setValue(settings, true);
                    break;
                case TransferSize:
                    PATCH_ENABLE_DELTA_BLOCKING.setValue(settings, false);
                    break;
            }
        }
    }
}
