package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;

/** The volumes of the machine and the way to read the entries of each. */
public interface StorageSystem {

  /** @return the factory of the paths of this storage system (with its case sensitivity) */
  TreePathFactory getTreePathFactory();

  /** Adds a network share (e.g. \\server\share) to the listed volumes. */
  void addNetworkVolume(String name);

  void removeNetworkVolume(String name);

  Iterable<Volume> listVolumes();

  /** @return the entry system that reads {@code volume} as mounted on {@code mountPoint} */
  TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath mountPoint);
}
