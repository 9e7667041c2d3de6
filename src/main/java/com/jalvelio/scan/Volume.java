package com.jalvelio.scan;

import com.jalvelio.common.TreePath;

/** A file system volume: its devices and the paths it is mounted on. */
public interface Volume {

  String getName();

  Iterable<Device> getDevices();

  Iterable<TreePath> getMountPoints();
}
