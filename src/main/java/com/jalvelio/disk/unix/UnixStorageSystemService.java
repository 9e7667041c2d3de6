/*
 * Supplies one UnixStorageSystem, made on the first request, and only where the separator is '/'
 * and /proc/mounts is readable.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.google.common.base.Preconditions;

import java.io.File;

/** Provides the storage system of Linux and other unix systems that have a /proc/mounts mount table. */
public class UnixStorageSystemService implements StorageSystemService {
  /**
   * Static, so every service instance returns the same storage system once it is made.
   */
  private static UnixStorageSystem storageSystem;

  @Override
  public String getName() {
    return "unix";
  }

  @Override
  public boolean canProvideStorageSystem() {
    return File.separatorChar == '/' && new File("/proc/mounts").canRead();
  }

  @Override
  public synchronized StorageSystem getStorageSystem() {
    // Throws IllegalArgumentException where canProvideStorageSystem is false, for example under
    // Windows, where the separator is '\'.
    Preconditions.checkArgument(canProvideStorageSystem(), "unix operating system with /proc/mounts required");
    if (storageSystem == null) storageSystem = new UnixStorageSystem();
    return storageSystem;
  }
}
