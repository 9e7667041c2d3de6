package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.localcomms.MainRpcServices;

import java.util.Map;

/** The service's remote interface as the console and command line call it. */
public interface Service extends MainRpcServices {

	/** Host of the service's binary (ICLI) protocol. */
	String getBinaryProtocolHost();

	/** Port of the service's binary (ICLI) protocol. */
	int getBinaryProtocolPort();

	/** The backup set being backed up now, or null. */
	BackupSetId getCurrentBackup();

	/** Facts about a loaded plug-in (name, version, ...), by hex UID. */
	Map<String, Object> getPluginInfo(String pluginId);

	/** Starts installing the downloaded update file; false when it cannot start. */
	boolean startUpdateInstall(String fileName);
}
