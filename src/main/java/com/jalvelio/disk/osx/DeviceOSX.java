package com.jalvelio.disk.osx;

import com.jalvelio.disk.unix.UnixDevice;

/** A macOS disk device, e.g. /dev/disk1. */
class DeviceOSX extends UnixDevice {

  DeviceOSX(final String name) {
    super(name);
  }
}
