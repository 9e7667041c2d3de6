/*
 * Backup types the plugin offers, each carrying the integer that getVssApiValue returns for the
 * VSS API.
 */
package com.jalvelio.backup5.plugin.vss;

public enum SupportedVssBackupTypes {
    FULL(1),
    COPY(5);

    private final int vssApiValue;

    SupportedVssBackupTypes(int vssApiValue) {
        this.vssApiValue = vssApiValue;
    }

    public int getVssApiValue() {
        return vssApiValue;
    }
}
