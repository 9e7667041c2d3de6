/*
 * XML-RPC handler named "test" that exposes test operations to remote callers. It starts data,
 * logging and backup-date tasks through the shared TaskProcessor and returns their task ids. It
 * also lists, creates, activates and clears backup sets, which are addressed by GUID strings.
 * Task-starting methods catch any exception, log it and return an empty string instead of an id.
 * Backup-set methods let exceptions propagate to the caller.
 */
package com.jalvelio.agentservice.modules.tests;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.xmlrpc.RpcImplemented;
import com.jalvelio.agentservice.collector.BackupSetManager;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.storedbackups.GetBackupDatesTask;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.StringUtils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

@RpcImplemented(handler="test")
public class RpcTestService {
	private static final Logger log = Logger.getLogger(RpcTestService.class);
	private final TaskProcessor processor;

	public RpcTestService(TaskProcessor processor) {
		this.processor = processor;
	}

	/**
	 * The cached and external lists fill the same two DataTask positions as the managed and
	 * unmanaged lists of the data task command.
	 */
	public String dataTask(List<String> cached, List<String> external) {
		try {
			return processor.executeTask(new DataTask(cached, external));
		} catch (Exception e) {
			log.error("Error starting Data task", e);
		}
		return "";
	}

	public String loggingTask(String pathToFile, int intervalInSeconds) {
		try {
			return processor.executeTask(new LoggingTask(pathToFile, intervalInSeconds));
		} catch (Exception e) {
			log.error("Error starting Logging task", e);
		}
		return "";
	}

	/**
	 * This overload fixes the interval at one second.
	 */
	public String loggingTask(String pathToFile) {
		try {
			return processor.executeTask(new LoggingTask(pathToFile, 1));
		} catch (Exception e) {
			log.error("Error starting Logging task", e);
		}
		return "";
	}

	/**
	 * This does the same steps as the reset command but writes no output.
	 */
	public void clearBackupSets() throws Exception {
		BackupSetManager manager = BackupSetManagerFactory.getInstance();
		manager.setActiveBackupSet((BackupSetId)null);
		BackupSetList backupSetList = manager.listBackupSets();

		for (BackupSetId id : backupSetList.list()) {
			if (!id.isDefaultBackupSet()) {
				manager.deleteBackupSet(id);
			}
		}
		String root = OperatingSystem.isWindows() ? "C:\\" : "/";
		SelectionTreeI treeService = Manager.getInstance().getCoreFactory().getBackupTreeService();
		BackupTreeNode node = treeService.getFileNode(Paths.get(root).toFile());
		treeService.deselect(node);
	}

	public String getActiveBackupSet() throws Exception {
		return BackupSetManagerFactory.getInstance().getActiveBackupSet().getGUID().toString();
	}

	public Collection<String> getBackupSets() {
		ArrayList<String> backupSetGUIDs = new ArrayList<>();
		// There is one GUID string per backup set, the default set included.
		for(BackupSetId id : BackupSetManagerFactory.getInstance().listBackupSets().list()) {
			backupSetGUIDs.add(id.getGUID().toString());
		}
		return backupSetGUIDs;
	}

	public void setActiveBackupSet(String backupSetGuid) throws Exception {
		BackupSetManagerFactory.getInstance().setActiveBackupSet(backupSetGuid);
	}


	public void createBackupSet(String name, String guid) throws Exception {
		// A null or blank guid leaves uuid null for createBackupSet. A malformed one makes
		// UUID.fromString throw, and the exception propagates.
		UUID uuid = null;
		if (StringUtils.hasText(guid)) {
			uuid = UUID.fromString(guid);
		}
		BackupSetManagerFactory.getInstance().createBackupSet(name, uuid, null);
	}

	public String getBackupDatesTask(String guid) {
		try {
			// The GUID string is converted to the byte form that GetBackupDatesTask takes. A
			// malformed string is caught, logged, and returns "".
			byte[] guidData = BackupSetIdUtils.toByteArray(UUID.fromString(guid));
			return processor.executeTask(new GetBackupDatesTask(guidData));
		} catch (Exception e) {
			log.error("Error starting BackupDate task for guid: "+guid, e);
		}
		return "";
	}
}
