/*
 * Holds the name, devices and mount points of one volume as given; UnixStorageSystem passes the
 * mount source as the name.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;

import java.util.List;

/** A mounted file system: its source device and its mount points. */
class UnixVolume implements Volume {
  private final String name;
  private final List<Device> devices;
  private final List<TreePath> mountPoints;

  UnixVolume(final String name, final List<Device> devices, final List<TreePath> mountPoints) {
    this.name = name;
    // The lists are kept, not copied, so later changes the caller makes to them show through the
    // getters.
    this.devices = devices;
    this.mountPoints = mountPoints;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Iterable<Device> getDevices() {
    return devices;
  }

  @Override
  public Iterable<TreePath> getMountPoints() {
    return mountPoints;
  }

  @Override
  public String toString() {
    return "UnixVolume{" + name + ", " + mountPoints + '}';
  }
}
