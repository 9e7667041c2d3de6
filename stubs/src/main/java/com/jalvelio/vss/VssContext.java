/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import java.util.Map;

/** The snapshot a backup runs on: its backup components and the snapshot device of each volume. */
public class VssContext {

	private VssBackupComponents backupComponents;

	private Map<String, String> volumeToSnapshotDeviceMap;

	private boolean snapshotOk;

	public VssBackupComponents getBackupComponents() {
		return backupComponents;
	}

	public void setBackupComponents(VssBackupComponents backupComponents) {
		this.backupComponents = backupComponents;
	}

	/** @return the snapshot device by volume ("c:\\") */
	public Map<String, String> getVolumeToSnapshotDeviceMap() {
		return volumeToSnapshotDeviceMap;
	}

	public void setVolumeToSnapshotDeviceMap(Map<String, String> volumeToSnapshotDeviceMap) {
		this.volumeToSnapshotDeviceMap = volumeToSnapshotDeviceMap;
	}

	public boolean isSnapshotOk() {
		return snapshotOk;
	}

	public void setSnapshotOk(boolean snapshotOk) {
		this.snapshotOk = snapshotOk;
	}
}
