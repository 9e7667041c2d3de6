/*
 * Offers the OS X storage system only when JNA reports a Mac platform.
 */
package com.jalvelio.disk.osx;

import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.google.common.base.Preconditions;
import com.sun.jna.Platform;

public class OsxStorageSystemService implements StorageSystemService {
    private static OsxStorageSystem storageSystem;

    @Override
    public String getName() {
        return "osx";
    }

    @Override
    public boolean canProvideStorageSystem() {
        return Platform.isMac();
    }

    @Override
    public StorageSystem getStorageSystem() {
        // Throws IllegalArgumentException when not on a Mac; otherwise it creates one
        // OsxStorageSystem lazily in a static field, so every service instance returns the same
        // object.
        Preconditions.checkArgument(canProvideStorageSystem(), "OS X operating system required");
        if(storageSystem == null) {
            storageSystem = new OsxStorageSystem();
        }
        return storageSystem;
    }
}
