/*
 * Declares the contract that SimpleLbpCommand drives. It calls the setters, then init, and hands
 * the connection to a client thread that runs the command. After joining that thread, it reads
 * getResponse, isBypassConnection and getError. Set-up must therefore finish before init, and the
 * outcome getters are meaningful only after the operation's thread has ended.
 */
package com.jalvelio.agentframework.spcomms;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.net.Server;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.stream.Progress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * A connection to the storage platform (account server and storage server). Set it up (logger, request, progress,
 * properties), {@link #init()} it, {@link #open()} it, run one operation, then {@link #close()} it. The outcome is
 * in {@link #getError()} and {@link #getResponse()}.
 */
public interface SpConnectionI {

	// --- set-up

	void init() throws InvalidConfigurationException;

	/**
	 * SimpleLbpCommand calls this only when it holds non-null properties, so implementations must
	 * cope with it never being called.
	 */
	void setConnectionProperties(Properties connectionProperties);

	void setLogger(Logger logger);

	/**
	 * May receive null when a SimpleLbpCommand was given no request.
	 */
	void setRequest(LbpRequest request);

	LbpRequest getRequest();

	/**
	 * SimpleLbpCommand passes its own requestor, or the request's when its own is null and a
	 * request exists.
	 */
	void setPasswordRequestor(PasswordRequestor requestor);

	void setProgress(Progress totalProgress);

	/**
	 * Receives the sub-task progress, while setProgress receives the overall one.
	 */
	void setPartProgress(Progress currentProgress);

	void setShowProgress(boolean showProgress);

	void setCallback(SpTransferListener callback);

	/** Sets a property sent in the request XML. */
	void setProperty(String name, String value);

	void setRetrieveNewVersion(boolean retrieveNewVersion);

	// --- connection

	void open() throws TransferException;

	void close();

	void setupNonSecurePort();

	void loginAndAuthenticate(boolean getDailyMessage) throws TransferException, IOException, InterruptedException;

	void sendFileServerRequest() throws TransferException, IOException;

	InputStream getInputStream();

	OutputStream getOutputStream();

	void resetWatchDog();

	void stopWatchDog();

	// --- operations

	void doBackup(File backupDir);

	void verifyUser();

	void createNewUser();

	void changePassword();

	void changeKey();

	void disableAccount() throws TransferException, IOException, InterruptedException;

	void doNSCheck();

	void doNotifyFailedBackup();

	void doSpeedTest();

	void doRestoreDateList();

	void doRestoreBackupSetDateList(UUID backupSetGuid);

	void doGetArcDir();

	void doGetArcFiles();

	void doPushRestore();

	void doFileSearch();

	/**
	 * Throws NoUpdateException when the storage platform offers no newer client.
	 */
	void retrieveUpdate(File destDir) throws TransferException, IOException, InterruptedException, NoUpdateException;

	void testConnectionSettings(Map<String, Object> settings, Server server)
			throws InvalidConfigurationException, TransferException;

	void testNameServerConnection(Proxy proxy) throws IOException, TransferException;

	// --- outcome

	ErrorResponse getError();

	/**
	 * Codes follow ErrorResponse: 0 means success, negatives mean failures.
	 */
	void setError(int error);

	Object getResponse();

	boolean isBackupTransferOk();

	boolean isBypassConnection();

	boolean isRegistered();

	boolean getVerRestart();

	DeduplicationSavings getDeduplicationSavingsInfo();

	String getDailyMsg();

	String getAdvertURL();

	String getSSLServerName();
}
