/*
 * Holds one OS X volume: its name, the devices backing it and its mount paths. VolumeOSXBuilder
 * collects devices and mount points one call at a time, and build() wraps them in read-only views.
 * Two volumes are equal when their names match, whatever their devices or mount points.
 */
package com.jalvelio.disk.osx;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.google.common.collect.Iterables;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class VolumeOSX implements Volume {
    private final String name;
    private final Iterable<Device> devices;
    private final Iterable<TreePath> mountPoints;


    /** Builder for new VolumeOSX instances */
    public static class VolumeOSXBuilder {
        private final TreePathFactory treePathFactory;
        private final String name;
        /**
         * Insertion-ordered set, so repeated addDevice calls for the same disk are merged as far
         * as DeviceOSX equality allows.
         */
        private final Set<Device> devices = new LinkedHashSet<Device>(1);
        /**
         * Sorted by TreePath's natural order; paths that compare equal are stored once.
         */
        private final SortedSet<TreePath> mountPoints = new TreeSet<TreePath>();

        public VolumeOSXBuilder(TreePathFactory treePathFactory, String name)  {
            this.treePathFactory = treePathFactory;
            this.name = name;
        }

        public VolumeOSXBuilder addDevice(String deviceName) {
            devices.add(new DeviceOSX(deviceName));
            return this;

        }

        public VolumeOSXBuilder addMountPoint(String mountPoint) {
            mountPoints.add(treePathFactory.parse(mountPoint));
            return this;
        }

        public VolumeOSX build() {
            // Wraps the builder's own sets as read-only views rather than copies, so all adding
            // must be done before build() for the volume to stay unchanged.
            return new VolumeOSX(name, Iterables.unmodifiableIterable(devices), Iterables.unmodifiableIterable(mountPoints));
        }

    }


    public VolumeOSX(String name, Iterable<Device> devices, Iterable<TreePath> mountPoints) {
        this.name = name;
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VolumeOSX volumeOSX = (VolumeOSX) o;

        // Only the name takes part in equality, matching hashCode below; two null names count as
        // equal.
        if (name != null ? !name.equals(volumeOSX.name) : volumeOSX.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
