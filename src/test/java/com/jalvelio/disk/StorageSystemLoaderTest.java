/*
 * On Linux only, checks that the loaded storage system lists a volume with a mount point equal to,
 * or above, the temporary folder.
 */
package com.jalvelio.disk;

import static org.junit.Assert.assertTrue;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;

public class StorageSystemLoaderTest {

  @Test
  public void linuxStorageSystemListsTheVolumeHoldingTheTemporaryFolder() throws Exception {
    Assume.assumeTrue(System.getProperty("os.name").toLowerCase().contains("linux"));
    StorageSystem system = new StorageSystemLoader().load();
    // The canonical path resolves links, so it can be compared with the mount points as they are
    // listed.
    TreePath tmp = system.getTreePathFactory().parse(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath());

    boolean found = false;
    for (Volume volume : system.listVolumes()) {
      for (TreePath mountPoint : volume.getMountPoints()) {
        found |= mountPoint.equals(tmp) || mountPoint.isAncestorOf(tmp);
      }
    }
    assertTrue(found);
  }
}
