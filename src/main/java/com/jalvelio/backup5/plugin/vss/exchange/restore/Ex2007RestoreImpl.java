/*
 * Restore helper for Exchange storage groups. Before a component is restored, it can dismount the
 * databases and allow file restore through the Management Shell. It can also rename the storage
 * group's log and checkpoint files so Exchange does not replay them. After the restore, it
 * remounts the databases if a dismount succeeded; the dismounted flag carries that state from
 * preRestore to postRestore.
 */
package com.jalvelio.backup5.plugin.vss.exchange.restore;

import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.backup5.plugin.vss.exchange.common.ExManagementShellInvoker;
import com.jalvelio.vss.FileDescriptor;
import com.jalvelio.vss.VssException;
import com.jalvelio.vss.WMComponent;
import com.jalvelio.vss.WriterMetaData;

import java.io.File;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
class Ex2007RestoreImpl extends ExBaseRestoreImpl {

	protected final String exchangeRootPath;
	// Set only when a dismount's shell run returns without an exception; postRestore reads it to
	// decide whether to mount.
	protected boolean dismounted = false;


	Ex2007RestoreImpl(PluginLogger logger, String exchangePath) {
		super(logger);
		this.exchangeRootPath = exchangePath;
	}


	// Returns 2 on every path. When getOptions yields null, it neither dismounts nor renames
	// anything.
	public int preRestore(WriterMetaData writerMetaData, WMComponent wmComp) throws VssException {
		appLogger.debug(String.format(
				"Entering helper pre restore for component %s of writer %s", wmComp.GetCaption(), writerMetaData.GetName()));
		VssExRestoreOptions options = getOptions();
		appLogger.debug("VSS Exchange Restore Options: " + options);

		if (options != null) {

			if (options.isDisMountAndAllowOverwriteOn()) {
				appLogger.info("User opted to let the backup client dismount the databases and set the allow overwrite flag on.");
				String caption = wmComp.GetCaption();
				// The component caption is passed as the storage group name. A failed dismount is
				// only logged inside dismount, and preRestore continues.
				dismount(caption);
			} else {
				appLogger.info("Not dismounting database or setting overwrite on. Assuming the user already did this");
			}

			if (!options.isReplayLogs()) {
				appLogger.info("Renaming logs in the storage group directory to prevent Exchange from replaying it");
				int cCnt = writerMetaData.GetComponentCount();
				// Finds the component captioned "Logs" whose logical path contains this
				// component's name. The path of its first file is treated as the storage group
				// directory, and the method returns at the first match. Each non-matching
				// component is released with Destroy before the next one is read.
				for (int i = 0; i < cCnt; i++) {
					WMComponent comp = writerMetaData.GetComponent(i);
					if (comp.GetCaption().equals("Logs") && comp.GetLogicalPath().indexOf(wmComp.GetComponentName()) > -1) {
						int fcnt = comp.GetFileCount();
						if (fcnt > 0) {
							FileDescriptor desc = comp.GetFile(0);
							File f = new File(desc.getPath());
							// The descriptor is released only after its path has been copied into
							// a File.
							desc.Destroy();
							renameOldFiles(f);
						}
						return 2;
					}
					comp.Destroy();
				}
			} else {
				appLogger.info("Set to replay logs in the storage group directory.");
			}
		}

		return 2;
	}

	protected boolean dismount(String storageGroupName) {
		try {
			String msg = "Dismounting databases for " + storageGroupName;
			this.logger.logInfo(msg);
			appLogger.info(msg);

			ExManagementShellInvoker invoker = new ExManagementShellInvoker(new File(exchangeRootPath));
			// Commands run in this order: dismount, then enable AllowFileRestore. Each "A" line
			// follows a dismount and is fed as input to it. The shell's exit code is not examined,
			// so returning without an exception counts as success.
			invoker.exec(
					"Get-Mailboxdatabase -StorageGroup \"" + storageGroupName + "\" | dismount-database", "A",
					"Get-PublicFolderDatabase -StorageGroup \"" + storageGroupName + "\" | dismount-database", "A",
					"Get-mailboxdatabase -StorageGroup \"" + storageGroupName + "\" | set-mailboxdatabase -AllowFileRestore 1",
					"Get-PublicFolderDatabase -StorageGroup \"" + storageGroupName + "\" | set-PublicFolderDatabase -AllowFileRestore 1");

			this.dismounted = true;
			return true;
		} catch (Exception e) {
			String s = "Failed to dismount store:" + e.getMessage();
			this.logger.logError(s);
			appLogger.error(s, e);

			return false;
		}

	}

	// Mounts every mailbox and public folder database, not only those this helper dismounted.
	// Failures are logged and not rethrown.
	private void mount() {
		String s = "Mounting Exchange databases";
		this.logger.logInfo(s);
		appLogger.info(s);
		try {
			ExManagementShellInvoker invoker = new ExManagementShellInvoker(new File(exchangeRootPath));
			invoker.exec(
					"get-Mailboxdatabase | mount-database", "A",
					"get-publicfolderdatabase | mount-database", "A");
		} catch (Exception e) {
			appLogger.error("Unable to mount Exchange databases.", e);
			this.logger.logError("Unable to mount Exchange databases: " + e.getMessage());
		}
	}

	public void postRestore(WriterMetaData metaData) {
		if (dismounted)
			mount();
	}

}
