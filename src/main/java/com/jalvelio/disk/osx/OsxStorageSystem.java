/*
 * Turns the system mount table into OS X volumes and builds entry systems over device-backed mount
 * paths. Mounts whose source starts with /dev/diskN are grouped by their full source into
 * VolumeOSX builders, giving one volume per distinct source in first-seen order; other mounts are
 * dropped. Network volume calls always throw.
 */
package com.jalvelio.disk.osx;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.JavaTreeEntrySystem;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.unix.UnixMountInfo;
import com.jalvelio.scan.Volume;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A storage system for Mac OsX operating systems.
 */
class OsxStorageSystem implements StorageSystem {

    /**
     * Anchored and used with find(), so for the source /dev/disk1s2 the matched group is
     * /dev/disk1, the disk without its slice suffix.
     */
    private static final Pattern devPattern = Pattern.compile("^/dev/disk\\d+");


    private final TreePathFactory treePathFactory;

    public OsxStorageSystem() {
        treePathFactory = new TreePathFactory(false);
    }

    @Override
    public TreePathFactory getTreePathFactory() {
        return treePathFactory;
    }

    @Override
    public void addNetworkVolume(String name) {
        // Both network-volume methods reject every call.
        throw new UnsupportedOperationException("Network volumes are not supported on the OsxStorageSystem");
    }

    @Override
    public void removeNetworkVolume(String name) {
        throw new UnsupportedOperationException("Network volumes are not supported on the OsxStorageSystem");
    }

    Iterable<Volume> volumesFromMountPoints(Iterable<UnixMountInfo> mountPoints) {
        // Keyed by the full source, so two mounts of one source share a builder and produce one
        // volume with both mount points.
        LinkedHashMap<String, VolumeOSX.VolumeOSXBuilder> partitionVolumeBuilderMap = new LinkedHashMap<String, VolumeOSX.VolumeOSXBuilder>();

        for (UnixMountInfo mntInfo : mountPoints) {
            Matcher deviceMatcher = devPattern.matcher(mntInfo.from);
            if (deviceMatcher.find()) {
                VolumeOSX.VolumeOSXBuilder builder = partitionVolumeBuilderMap.get(mntInfo.from);
                if(builder == null) {
                    builder = new VolumeOSX.VolumeOSXBuilder(treePathFactory, mntInfo.from);
                    partitionVolumeBuilderMap.put(mntInfo.from, builder);
                }
                // The source /dev/disk1s2 adds device /dev/disk1 to the volume named /dev/disk1s2.
                builder.addDevice(deviceMatcher.group());
                builder.addMountPoint(mntInfo.to);
            }
        }

        ArrayList<Volume> result = new ArrayList<Volume>();
        for (VolumeOSX.VolumeOSXBuilder builder : partitionVolumeBuilderMap.values()) {
            result.add(builder.build());
        }
        return Iterables.unmodifiableIterable(result);
    }

    @Override
    public Iterable<Volume> listVolumes() {
        // Reads the mount table afresh on each call; nothing is cached.
        return volumesFromMountPoints(MountPoints.getMountPoints());
    }

    @Override
    public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath mountPoint) {
        // Collects the mount paths of every /dev/diskN-backed mount, dropping nulls and any path
        // equal to the one the factory creates from an empty string.
        List<TreePath> mountPointPaths = Lists.newArrayList(Iterables.filter(MountPoints.getMountPointPaths(treePathFactory, devPattern),
                new Predicate<TreePath>() {
                    @Override public boolean apply(@Nullable TreePath input) {
                        return input != null && !treePathFactory.create("").equals(input);
                    }
                }));

        return new JavaTreeEntrySystem(mountPointPaths);
    }
}
