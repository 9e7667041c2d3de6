/*
 * Immutable value object holding the derived backup-configuration flags that
 * FeatureDiscoveryService computes and places in a DiscoveredFeatureModel. Each field is set once
 * by the constructor and only read back through getters. The @JsonCreator constructor lets Jackson
 * rebuild an instance from JSON by matching each property name to its parameter, so no setters or
 * default constructor are needed. On serialization, @JsonInclude(NON_EMPTY) leaves out null fields
 * and empty strings. equals and hashCode cover the same seventeen fields, so equal instances
 * always hash alike.
 */
package com.jalvelio.agentservice.upgrade.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Data class that contains information on detected settings that are either not part of the plain user settings
 * or are derived from them somehow. (E.g. whether any script plugin script is enabled)
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@SuppressWarnings("WeakerAccess")
public class DetectedSettingsModel implements Serializable {

    /**
     * Null when the JSON being read has no edition property, since the constructor stores whatever
     * Jackson passes.
     */
    private final Edition edition;
    /**
     * Filled by the discovery service with the length of the backup set ID array, so zero when no
     * sets exist.
     */
    private final int backupSetCount;
    private final BackupType backupType;
    /**
     * The discovery service sets this true only for STAGED backups that have both segmented-loop
     * and segmented-backup flags on, so a STREAM model never has it set.
     */
    private final boolean backupCyclic;
    private final PatchMode patchMode;
    private final boolean vpn;
    /**
     * Holds the name() of the proxy's Proxy.Type constant, not a host or address.
     */
    private final String proxyType;
    private final boolean proxyAuthentication;
    private final boolean remoteManagement;
    private final boolean scriptsUsed;
    private final boolean systemStateUsed;
    private final boolean customBackupPriority;
    private final boolean passwordCheckUsed;
    private final boolean minimumFreeSpaceUsed;
    /**
     * Empty string when the application version is too short to strip. NON_EMPTY then drops this
     * property from the JSON rather than writing "".
     */
    private final String clientVersion;
    /**
     * Taken as-is from the app brand property and may be null, in which case it is left out of the
     * JSON.
     */
    private final String brandId;
    private final String jvmVersion;

    /**
     * Parameter order must match the discovery service's call exactly: most parameters are
     * adjacent booleans, so swapping two compiles but silently mislabels the flags.
     */
    @JsonCreator
    public DetectedSettingsModel(@JsonProperty("edition") Edition edition,
                                 @JsonProperty("backupSetCount") int backupSetCount,
                                 @JsonProperty("backupType") BackupType backupType,
                                 @JsonProperty("backupCyclic") boolean backupCyclic,
                                 @JsonProperty("patchMode") PatchMode patchMode,
                                 @JsonProperty("vpn") boolean vpn,
                                 @JsonProperty("proxyType") String proxyType,
                                 @JsonProperty("proxyAuthentication") boolean proxyAuthentication,
                                 @JsonProperty("remoteManagement") boolean remoteManagement,
                                 @JsonProperty("scriptsUsed") boolean scriptsUsed,
                                 @JsonProperty("systemStateUsed") boolean systemStateUsed,
                                 @JsonProperty("customBackupPriority") boolean customBackupPriority,
                                 @JsonProperty("passwordCheckUsed") boolean passwordCheckUsed,
                                 @JsonProperty("minimumFreeSpaceUsed") boolean minimumFreeSpaceUsed,
                                 @JsonProperty("clientVersion") String clientVersion,
                                 @JsonProperty("brandId") String brandId,
                                 @JsonProperty("jvmVersion") String jvmVersion) {
        this.edition = edition;
        this.backupSetCount = backupSetCount;
        this.backupType = backupType;
        this.backupCyclic = backupCyclic;
        this.patchMode = patchMode;
        this.vpn = vpn;
        this.proxyType = proxyType;
        this.proxyAuthentication = proxyAuthentication;
        this.remoteManagement = remoteManagement;
        this.scriptsUsed = scriptsUsed;
        this.systemStateUsed = systemStateUsed;
        this.customBackupPriority = customBackupPriority;
        this.passwordCheckUsed = passwordCheckUsed;
        this.minimumFreeSpaceUsed = minimumFreeSpaceUsed;
        this.clientVersion = clientVersion;
        this.brandId = brandId;
        this.jvmVersion = jvmVersion;
    }

    public Edition getEdition() {
        return edition;
    }

    public int getBackupSetCount() {
        return backupSetCount;
    }

    public BackupType getBackupType() {
        return backupType;
    }

    public boolean isBackupCyclic() {
        return backupCyclic;
    }

    public PatchMode getPatchMode() {
        return patchMode;
    }

    public boolean isVpn() {
        return vpn;
    }

    public String getProxyType() {
        return proxyType;
    }

    public boolean isProxyAuthentication() {
        return proxyAuthentication;
    }

    public boolean isRemoteManagement() {
        return remoteManagement;
    }

    public boolean isScriptsUsed() {
        return scriptsUsed;
    }

    public boolean isSystemStateUsed() {
        return systemStateUsed;
    }

    public boolean isCustomBackupPriority() {
        return customBackupPriority;
    }

    public boolean isPasswordCheckUsed() {
        return passwordCheckUsed;
    }

    public boolean isMinimumFreeSpaceUsed() {
        return minimumFreeSpaceUsed;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getJvmVersion() {
        return jvmVersion;
    }

    /**
     * Compares primitives first and enums by reference, which is exact for enums because each
     * constant is a singleton. Strings are compared null-safely, so two null values count as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is used instead of instanceof, so a subclass instance never equals a
        // DetectedSettingsModel even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        DetectedSettingsModel that = (DetectedSettingsModel) o;

        if (backupSetCount != that.backupSetCount) return false;
        if (backupCyclic != that.backupCyclic) return false;
        if (vpn != that.vpn) return false;
        if (proxyAuthentication != that.proxyAuthentication) return false;
        if (remoteManagement != that.remoteManagement) return false;
        if (scriptsUsed != that.scriptsUsed) return false;
        if (systemStateUsed != that.systemStateUsed) return false;
        if (customBackupPriority != that.customBackupPriority) return false;
        if (passwordCheckUsed != that.passwordCheckUsed) return false;
        if (minimumFreeSpaceUsed != that.minimumFreeSpaceUsed) return false;
        if (edition != that.edition) return false;
        if (backupType != that.backupType) return false;
        if (patchMode != that.patchMode) return false;
        // Null-safe string comparison: a null on one side matches only a null on the other.
        if (proxyType != null ? !proxyType.equals(that.proxyType) : that.proxyType != null) return false;
        if (clientVersion != null ? !clientVersion.equals(that.clientVersion) : that.clientVersion != null)
            return false;
        if (brandId != null ? !brandId.equals(that.brandId) : that.brandId != null) return false;
        return jvmVersion != null ? jvmVersion.equals(that.jvmVersion) : that.jvmVersion == null;
    }

    /**
     * Folds fields in declaration order with multiplier 31, counting a null as 0 and a boolean as
     * 1 or 0. For example, if edition hashes to h and backupSetCount is 2, the running result
     * after the second step is 31*h+2. Later steps may overflow int, which simply wraps.
     */
    @Override
    public int hashCode() {
        int result = edition != null ? edition.hashCode() : 0;
        result = 31 * result + backupSetCount;
        result = 31 * result + (backupType != null ? backupType.hashCode() : 0);
        result = 31 * result + (backupCyclic ? 1 : 0);
        result = 31 * result + (patchMode != null ? patchMode.hashCode() : 0);
        result = 31 * result + (vpn ? 1 : 0);
        result = 31 * result + (proxyType != null ? proxyType.hashCode() : 0);
        result = 31 * result + (proxyAuthentication ? 1 : 0);
        result = 31 * result + (remoteManagement ? 1 : 0);
        result = 31 * result + (scriptsUsed ? 1 : 0);
        result = 31 * result + (systemStateUsed ? 1 : 0);
        result = 31 * result + (customBackupPriority ? 1 : 0);
        result = 31 * result + (passwordCheckUsed ? 1 : 0);
        result = 31 * result + (minimumFreeSpaceUsed ? 1 : 0);
        result = 31 * result + (clientVersion != null ? clientVersion.hashCode() : 0);
        result = 31 * result + (brandId != null ? brandId.hashCode() : 0);
        result = 31 * result + (jvmVersion != null ? jvmVersion.hashCode() : 0);
        // The field set here must stay identical to the one in equals, or equal objects could land
        // in different hash buckets.
        return result;
    }
}
