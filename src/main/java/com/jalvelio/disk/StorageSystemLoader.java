/*
 * Picks the first storage system service, in list order, that says it can run here, logs its name
 * and returns its storage system.
 */
package com.jalvelio.disk;

import com.jalvelio.disk.osx.OsxStorageSystemService;
import com.jalvelio.disk.unix.UnixStorageSystemService;
import com.jalvelio.disk.win32.Win32StorageSystemService;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/** Loads the storage system of the running operating system: Windows, macOS, or else the plain unix one. */
public class StorageSystemLoader {
  private static final Logger LOG = Logger.getLogger(StorageSystemLoader.class);

  /**
   * The order decides which service wins when more than one can provide a storage system.
   */
  private final List<StorageSystemService> services = Arrays.<StorageSystemService>asList(
      new Win32StorageSystemService(), new OsxStorageSystemService(), new UnixStorageSystemService());

  public StorageSystem load() {
    for (StorageSystemService service : services) {
      if (service.canProvideStorageSystem()) {
        LOG.debug("Using storage system " + service.getName());
        return service.getStorageSystem();
      }
    }
    // Reached only when no service applies; the message names the running operating system.
    throw new IllegalStateException("No storage system for " + System.getProperty("os.name"));
  }
}
