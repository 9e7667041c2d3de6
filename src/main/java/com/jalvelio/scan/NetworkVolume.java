/*
 * Describes a volume added by name alone. It reports no devices and exactly one mount point, which
 * is the tree path built from its name, and it compares by that path.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.google.common.base.Preconditions;

import java.util.Collections;

/** A network share (e.g. \\server\share) added by the user; it has no local device and is mounted on its name. */
public class NetworkVolume implements Volume {

  private final String name;
  private final TreePath mountPoint;

  public NetworkVolume(final TreePathFactory treePathFactory, final String name) {
    // Null or empty names are rejected with IllegalArgumentException before the factory is asked
    // for a path.
    Preconditions.checkArgument(name != null && !name.isEmpty(), "name empty");
    this.name = name;
    this.mountPoint = treePathFactory.create(name);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Iterable<Device> getDevices() {
    return Collections.emptyList();
  }

  @Override
  public Iterable<TreePath> getMountPoints() {
    return Collections.singletonList(mountPoint);
  }

  @Override
  public boolean equals(final Object o) {
    // Equality rests on the mount point only, so two volumes whose names give equal tree paths are
    // equal; hashCode uses the same field to stay consistent.
    return o instanceof NetworkVolume && mountPoint.equals(((NetworkVolume) o).mountPoint);
  }

  @Override
  public int hashCode() {
    return mountPoint.hashCode();
  }

  @Override
  public String toString() {
    return "NetworkVolume{" + name + '}';
  }
}
