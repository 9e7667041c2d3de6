/*
 * Builds the list of Windows volumes a scan can cover and creates an entry system for reading each
 * one. listVolumes asks the volume API for every volume name and keeps only fixed drives that have
 * at least one mount point. For each kept volume it prunes nested mount points and looks up the
 * physical drives behind it. It then appends the network volumes registered through
 * addNetworkVolume, which stay in instance state between calls. The two flags given at
 * construction are passed to every Win32TreeEntrySystem that getVolumeEntrySystem creates.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.NetworkVolume;
import com.jalvelio.scan.Volume;
import com.google.common.collect.Iterables;

import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows implementation specific logic to manage storage devices.
 */
class Win32StorageSystem implements StorageSystem {

	
	private static final Logger LOGGER = LoggerFactory.getLogger(Win32StorageSystem.class);

	/**
	 * The one factory both parses local mount points and builds network volumes.
	 */
	private final TreePathFactory treePathFactory = new TreePathFactory(false);
	
	private final Win32VolumeApi volumeApi;
	private final boolean queryBasicInfo;
	private final boolean useLargeFetch;
	/**
	 * Keeps insertion order and drops duplicate names. Removal matches a freshly built
	 * NetworkVolume, so it depends on NetworkVolume's equals and hashCode.
	 */
	private final LinkedHashSet<Volume> networkVolumes = new LinkedHashSet<>(3);

	Win32StorageSystem(Win32VolumeApi volumeApi, boolean queryBasicInfo, boolean useLargeFetch) {
		this.volumeApi = volumeApi;
		this.queryBasicInfo = queryBasicInfo;
		this.useLargeFetch = useLargeFetch;
	}

	@Override
	public TreePathFactory getTreePathFactory() {
		return treePathFactory;
	}

	@Override
	public void addNetworkVolume(String name) {
		networkVolumes.add(new NetworkVolume(treePathFactory, name));
	}

	@Override
	public void removeNetworkVolume(String name) {
		networkVolumes.remove(new NetworkVolume(treePathFactory, name));
	}

	@Override
	public Iterable<Volume> listVolumes() {
		try {
			List<Volume> volumes = new ArrayList<>();
			for (String volumeName: volumeApi.getVolumeNames()) {
				DriveType driveType = volumeApi.getDriveType(volumeName);
				// Volumes of any other drive type are skipped without a log message.
				if (driveType == DriveType.Fixed) {
					try {
						String fileSystemName = volumeApi.getFileSystemName(volumeName);
						List<TreePath> mountPoints = new ArrayList<>();
						for (String mount : volumeApi.getVolumePathNames(volumeName)) {
							mountPoints.add(treePathFactory.parse(mount));
						}
						// A volume with no mount point is skipped, so every listed Win32Volume has
						// at least one mount point.
						if (mountPoints.size() == 0) {
							LOGGER.debug("Skipping volume " + volumeName + " because it's not mounted anywhere");
						} else {
							// Sorting must come before pruning, because
							// removeDescendantMountPoints compares each path only with the last
							// one it kept.
							Collections.sort(mountPoints);
							removeDescendantMountPoints(mountPoints);
							List<Device> drives = new ArrayList<>();
							try {
								for (int id: volumeApi.getPhysicalDrives(volumeName)) {
									drives.add(new PhysicalDrive(id));
								}
							} catch (AccessDeniedException ex) {
								LOGGER.warn("Could not find physical drives associated with volume " + volumeName, ex);
								drives.add(new UnknownDrive(volumeName));
							}
							volumes.add(new Win32Volume(volumeName, fileSystemName, drives, mountPoints));
						}
					} catch (UnknownFileSystemException ex) {
						LOGGER.warn("Skipping volume " + volumeName + ", because it does not contain a recognized file system.", ex);
					} catch (VolumeNotReadyException ex) {
						LOGGER.warn("Skipping volume " + volumeName + ", because it is not ready", ex);
					} catch (UnhandledVolumeApiException ex) {
						LOGGER.error("Skipping volume " + volumeName + ", an unknown error occurred.", ex);
					}
				}
			}
			// Local volumes come first. Guava's concat returns a live view, so later changes to
			// networkVolumes show through the returned iterable.
			return Iterables.concat(volumes, networkVolumes);
		} catch (UnhandledVolumeApiException ex) {
			// This catch is reached if enumerating names or reading a drive type fails. Local
			// volumes gathered so far are dropped, and only the network volumes are returned.
			LOGGER.error("Failed to list volumes", ex);
			return networkVolumes;
		}
	}

	/**
	 * Removes in place each path that lies under the last kept path, so the list must support
	 * iterator removal; an empty list is left as is. Example: [C:\, C:\data, D:\] keeps C:\,
	 * removes C:\data if C:\ is its ancestor, then keeps D:\.
	 */
	void removeDescendantMountPoints(List<TreePath> mountPoints) {
		TreePath previousMountPoint = null;
		for (Iterator<TreePath> iterator = mountPoints.iterator(); iterator.hasNext(); ) {
			TreePath mountPoint = iterator.next();
			if (previousMountPoint == null) {
				previousMountPoint = mountPoint;
			} else {
				if (previousMountPoint.isAncestorOf(mountPoint)) {
					iterator.remove();
				} else {
					// The reference moves only to a kept path, so the descendant of a removed path
					// is checked against the surviving ancestor.
					previousMountPoint = mountPoint;
				}
			}
		}
	}

	@Override
	public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath mountPoint) {
		// Each call returns a new entry system over the shared volume API. It uses the Basic info
		// level when queryBasicInfo is set, otherwise Standard.
		return new Win32TreeEntrySystem(
				volumeApi,
				queryBasicInfo ? FIndexInfoLevels.FindExInfoBasic : FIndexInfoLevels.FindExInfoStandard,
				useLargeFetch
		);
	}

}
