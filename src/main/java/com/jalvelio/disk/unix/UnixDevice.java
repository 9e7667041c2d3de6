/*
 * A device identified by its non-null name; equality and hashing use the name and the exact
 * runtime class.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.scan.Device;
import com.google.common.base.Preconditions;

/** A device known by its name, e.g. /dev/sda1. */
public class UnixDevice implements Device {
  private final String name;

  public UnixDevice(final String name) {
    this.name = Preconditions.checkNotNull(name, "name");
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean equals(final Object o) {
    // Comparing classes keeps a subclass device from equalling a plain UnixDevice of the same
    // name.
    return o != null && o.getClass() == getClass() && name.equals(((UnixDevice) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + name + '}';
  }
}
