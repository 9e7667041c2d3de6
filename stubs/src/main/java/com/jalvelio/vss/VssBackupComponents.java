/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A backup or restore session with VSS. Its writers come from the description file; its snapshot of a volume is the
 * volume itself (the snapshot device of "C:\\" is "C:"); its backup document lists the components added, as
 * &lt;backup&gt;&lt;component writer=".." instance=".." type=".." logicalPath=".." name=".." succeeded=".."/&gt;...
 */
public class VssBackupComponents extends BackupComponents {

	private static final HexFormat HEX = HexFormat.of();

	private Document document = Description.newDocument("backup");

	private List<Element> writers = new ArrayList<Element>();

	private final Map<String, String> snapshotSet = new LinkedHashMap<String, String>();

	private boolean destroyed;

	VssBackupComponents() {
	}

	public void InitializeForBackup() {
		document = Description.newDocument("backup");
	}

	/** Starts a restore of the backup document saved with {@link #ToXml()}. */
	public void InitializeForRestore(String backupDocument) throws VssException {
		document = Description.parse(backupDocument).getOwnerDocument();
	}

	/** Sets the backup state: components selected, bootable system state included, VSS_BACKUP_TYPE. */
	public void SetState(boolean selectComponents, boolean bootableSystemState, int backupType) {
		Element root = document.getDocumentElement();
		root.setAttribute("selectComponents", Boolean.toString(selectComponents));
		root.setAttribute("bootableSystemState", Boolean.toString(bootableSystemState));
		root.setAttribute("backupType", Integer.toString(backupType));
	}

	/** Sets the state of a full backup of volumes without components. */
	public void SetState() throws InterruptedIOException {
		SetState(false, false, 1);
	}

	public void GatherWriterMetadata() throws VssException {
		writers = Description.writers();
	}

	public void GatherWriterStatus() throws VssException {
		// Reloads the same writer list as GatherWriterMetadata, so the status shown does not
		// change during the backup, unlike VSS, where each writer reports its current state.
		writers = Description.writers();
	}

	public int GetWriterMetadataCount() {
		return writers.size();
	}

	public WriterMetaData getWriterMetaData(int index) {
		return new WriterMetaData(writers.get(index));
	}

	public int GetWriterStatusCnt() {
		return writers.size();
	}

	public WriterStatus GetWriterStatus(int index) {
		return new WriterStatus(writers.get(index));
	}

	public void StartSnapshotSet() {
		snapshotSet.clear();
	}

	public boolean IsVolumeSupported(String volume) throws VssException {
		// Only checks that the path is an existing directory, whereas VSS asks its snapshot
		// providers whether the volume can be shadow-copied.
		return new File(volume).isDirectory();
	}

	/** @return the id of the volume's snapshot */
	public byte[] AddToSnapshotSet(String volume) throws VssException {
		if (!IsVolumeSupported(volume))
			throw new VssException("Volume not supported: " + volume);
		byte[] id = newGuid();
		snapshotSet.put(HEX.formatHex(id), volume);
		return id;
	}

	public void PrepareForBackup() throws InterruptedIOException {
		// Only marks the document, whereas VSS sends the prepare event to every writer here.
		document.getDocumentElement().setAttribute("prepared", "true");
	}

	public void DoSnapshotSet() throws InterruptedIOException {
		// Only marks the document and copies nothing, whereas VSS freezes the writers and creates
		// the shadow copies of every volume in the set here.
		document.getDocumentElement().setAttribute("snapshot", "true");
	}

	/** @return the volume itself, without its trailing separator */
	public String GetSnapshotDevice(byte[] snapshotId) throws InterruptedIOException {
		String volume = snapshotSet.get(HEX.formatHex(snapshotId));
		if (volume == null)
			throw new IllegalArgumentException("No snapshot " + HEX.formatHex(snapshotId));
		return volume.endsWith(File.separator) || volume.endsWith("\\") ? volume.substring(0, volume.length() - 1)
				: volume;
	}

	public void AbortBackup() throws VssException {
		snapshotSet.clear();
		// Clears the set and marks the document; no shadow copies exist to delete, unlike in VSS.
		document.getDocumentElement().setAttribute("aborted", "true");
	}

	public void BackupComplete() {
		document.getDocumentElement().setAttribute("complete", "true");
	}

	public void AddComponent(byte[] writerId, byte[] instanceId, int type, String logicalPath, String name)
			throws VssException {
		Element component = document.createElement("component");
		component.setAttribute("writer", HEX.formatHex(writerId));
		component.setAttribute("instance", HEX.formatHex(instanceId));
		component.setAttribute("type", Integer.toString(type));
		if (logicalPath != null)
			component.setAttribute("logicalPath", logicalPath);
		component.setAttribute("name", name);
		document.getDocumentElement().appendChild(component);
	}

	public void SetBackupSucceeded(byte[] writerId, byte[] instanceId, int type, String logicalPath, String name,
			boolean succeeded) throws VssException {
		find(writerId, type, logicalPath, name).setAttribute("succeeded", Boolean.toString(succeeded));
	}

	public String ToXml() {
		return Description.toXml(document);
	}

	public void SetSelectedForRestore(byte[] writerId, int type, String logicalPath, String name, boolean selected)
			throws VssException {
		find(writerId, type, logicalPath, name).setAttribute("selectedForRestore", Boolean.toString(selected));
	}

	public void PreRestore() {
		document.getDocumentElement().setAttribute("restore", "pre");
	}

	public void PostRestore() {
		document.getDocumentElement().setAttribute("restore", "post");
	}

	/** Records a component's VSS_FILE_RESTORE_STATUS (2: all files restored). */
	public void SetFileRestoreStatus(byte[] writerId, int type, String logicalPath, String name, int status)
			throws VssException {
		find(writerId, type, logicalPath, name).setAttribute("restoreStatus", Integer.toString(status));
	}

	/** @return the number of writers with components in the backup document */
	public int GetWriterComponentsCnt() {
		return componentsByWriter().size();
	}

	public WriterComponents GetWriterComponents(int index) {
		Map.Entry<String, List<Element>> entry = new ArrayList<Map.Entry<String, List<Element>>>(
				componentsByWriter().entrySet()).get(index);
		return new WriterComponents(HEX.parseHex(entry.getKey()), entry.getValue());
	}

	private Map<String, List<Element>> componentsByWriter() {
		Map<String, List<Element>> result = new LinkedHashMap<String, List<Element>>();
		for (Element component : Description.children(document.getDocumentElement(), "component"))
			result.computeIfAbsent(component.getAttribute("writer"), k -> new ArrayList<Element>()).add(component);
		return result;
	}

	private Element find(byte[] writerId, int type, String logicalPath, String name) throws VssException {
		String writer = HEX.formatHex(writerId);
		for (Element component : Description.children(document.getDocumentElement(), "component"))
			if (component.getAttribute("writer").equals(writer)
					&& Description.sameComponent(component, type, logicalPath, name))
				return component;
		throw new VssException("Object not found: component " + name);
	}

	public void Destroy() {
		destroyed = true;
		snapshotSet.clear();
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
