package com.jalvelio.disk.unix;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.JavaTreeEntrySystem;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The storage system of Linux and other unix systems: the volumes are the mounted file systems of the mount table,
 * less the kernel's pseudo file systems; a device mounted on several paths is one volume. Read through java.nio.
 */
class UnixStorageSystem implements StorageSystem {
  private static final Logger LOG = Logger.getLogger(UnixStorageSystem.class);

  private static final Set<String> PSEUDO_TYPES = ImmutableSet.of("proc", "sysfs", "devtmpfs", "devpts", "cgroup",
      "cgroup2", "securityfs", "pstore", "debugfs", "tracefs", "mqueue", "hugetlbfs", "configfs", "fusectl",
      "binfmt_misc", "autofs", "bpf", "rpc_pipefs", "nsfs", "selinuxfs", "efivarfs", "ramfs", "overlay", "squashfs");
  private static final List<String> SYSTEM_FOLDERS = Arrays.asList("/proc", "/sys", "/dev", "/run");

  private final TreePathFactory treePathFactory = new TreePathFactory(true);

  @Override
  public TreePathFactory getTreePathFactory() {
    return treePathFactory;
  }

  @Override
  public void addNetworkVolume(final String name) {
    throw new UnsupportedOperationException("Network volumes are mounted, not added, on the UnixStorageSystem");
  }

  @Override
  public void removeNetworkVolume(final String name) {
    throw new UnsupportedOperationException("Network volumes are mounted, not added, on the UnixStorageSystem");
  }

  /** @return false for pseudo file systems, system folders and mounts of single files */
  static boolean isBackedUp(final UnixMountInfo mount) {
    if (PSEUDO_TYPES.contains(mount.type) && !"/".equals(mount.to)) return false;
    if (!new File(mount.to).isDirectory()) return false;
    for (String folder : SYSTEM_FOLDERS) {
      if (mount.to.equals(folder) || mount.to.startsWith(folder + "/")) return false;
    }
    return true;
  }

  @Override
  public Iterable<Volume> listVolumes() {
    List<UnixMountInfo> mounts;
    try {
      mounts = UnixMountInfo.readMountTable();
    } catch (IOException e) {
      LOG.error("Failed to read the mount table", e);
      return Collections.emptyList();
    }
    Map<String, List<TreePath>> mountPointsBySource = new LinkedHashMap<>();
    for (UnixMountInfo mount : mounts) {
      if (!isBackedUp(mount)) continue;
      // only a real device may be mounted in several places; other sources (tmpfs, nfs...) are one volume per mount
      String source = mount.from.startsWith("/dev/") ? mount.from : mount.from + ":" + mount.to;
      List<TreePath> mountPoints = mountPointsBySource.get(source);
      if (mountPoints == null) mountPointsBySource.put(source, mountPoints = new ArrayList<>());
      TreePath mountPoint = treePathFactory.parse(mount.to);
      mountPoints.remove(mountPoint); // mounted again over itself: keep the last
      mountPoints.add(mountPoint);
    }
    List<Volume> volumes = new ArrayList<>();
    for (Map.Entry<String, List<TreePath>> entry : mountPointsBySource.entrySet()) {
      removeDescendants(entry.getValue());
      String source = entry.getKey();
      volumes.add(new UnixVolume(source, Collections.<Device>singletonList(new UnixDevice(source.split(":")[0])), entry.getValue()));
    }
    return volumes;
  }

  /** Sorts the mount points of a volume and drops those inside another of them (bind mounts of its folders). */
  static void removeDescendants(final List<TreePath> mountPoints) {
    Collections.sort(mountPoints);
    TreePath previous = null;
    for (Iterator<TreePath> it = mountPoints.iterator(); it.hasNext(); ) {
      TreePath mountPoint = it.next();
      if (previous != null && previous.isAncestorOf(mountPoint)) it.remove();
      else previous = mountPoint;
    }
  }

  @Override
  public TreeEntrySystem getVolumeEntrySystem(final Volume volume, final TreePath mountPoint) {
    List<TreePath> mountPoints = new ArrayList<>();
    for (Volume v : listVolumes()) {
      for (TreePath path : v.getMountPoints()) {
        if (path.getElementCount() > 1) mountPoints.add(path);
      }
    }
    return new JavaTreeEntrySystem(mountPoints);
  }
}
