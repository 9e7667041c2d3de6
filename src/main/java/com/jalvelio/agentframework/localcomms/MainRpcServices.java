package com.jalvelio.agentframework.localcomms;

import com.jalvelio.agentframework.account.AccountXmlRpc;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.util.net.Proxy;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The main XML-RPC interface of the service, called by the console, the command line and the ICLI.
 */
public interface MainRpcServices extends AccountXmlRpc {

	/** Connectivity check: the service logs the text. */
	void test(String text);

	/** Cancels the running task. */
	void cancelTask();

	/**
	 * Starts a backup.
	 * 
	 * @param backupSetGuid the backup set, null for the default one
	 * @param allowEmpty run even if nothing is selected
	 * @return the service's answer code
	 */
	int startSpecificBackup(String backupSetGuid, boolean allowEmpty);

	/** @return false when an update check is already queued or running */
	boolean checkForUpdate();

	/** @return task id, messages and progress of the service */
	Map<String, Object> getServiceStatusBean();

	/** @return the dates of the stored backups */
	List<Date> getBackupDates();

	/** Starts a restore with the options of the command line restore. */
	void startRestore(Map<String, Object> options);

	String getBackupSetXML(BackupSetId backupSetId);

	void selectDefaultBackupSetNode(String path);

	void deselectDefaultBackupSetNode(String path);

	List<String> getGlobalFileExclusions();

	List<String> getGlobalFolderExclusions();

	void setGlobalExclusions(List<String> files, List<String> folders) throws RpcException;

	Map<String, Object> getSystemSettings();

	Map<String, Object> getProfiledSystemSettings();

	void setSystemSettings(Map<String, Object> settings);

	void setSystemProxy(Proxy proxy);

	boolean isChangeJournalSupported();

	/** Runs a plug-in request URI and answers its result. */
	String executeRequest(String request);
}
