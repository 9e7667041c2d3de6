package com.jalvelio.agentframework.spcomms;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.logging.NullLogger;
import com.jalvelio.agentframework.tasks.GenericTask;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.spcomms.SpConnectionContext;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.ProgressImpl;
import com.google.common.base.Strings;

import java.util.Properties;

/**
 * Runs one storage platform command (the numbers of {@code SpConnectionThread}, e.g. 3 date list, 5 archive
 * directory) on a new connection in a thread of its own, and keeps its outcome, response and progress.
 */
public class SimpleLbpCommand implements GenericTask {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(SimpleLbpCommand.class);

	/** Error code of a command that could not be set up. */
	private static final int ERROR_SETUP = -3;
	/** Error code of an interrupted command. */
	private static final int ERROR_INTERRUPTED = -12;

	private final int command;
	private final byte[] data;
	protected final PasswordRequestor requestor;
	protected final MessageBundle messages = AppLocale.getCurrent().getLogRes();
	protected Logger logger = new NullLogger();
	protected int error;
	protected int responseCode = -1;
	protected boolean bypassConnection;
	protected Thread currentThread = Thread.currentThread();

	private LbpRequest request;
	private Object response;
	private Properties connectionProperties;
	private final Properties clientProperties = new Properties();
	private LbpEventListener eventListener;
	private Progress totalProgress = new ProgressImpl();
	private Progress currentProgress = new ProgressImpl();
	private volatile int transactionState;

	/**
	 * @param requestor password source, null for the request's own
	 */
	public SimpleLbpCommand(int command, PasswordRequestor requestor) {
		this(command, null, requestor);
	}

	/**
	 * @param data the command's argument, e.g. the backup set GUID of command 14
	 */
	public SimpleLbpCommand(int command, byte[] data, PasswordRequestor requestor) {
		this.command = command;
		this.data = data;
		this.requestor = requestor;
	}

	/** Runs the command; an interruption ends it with error -12. */
	@Override
	public void doTask() {
		currentThread = Thread.currentThread();
		try {
			doCommand();
		} catch (InterruptedException e) {
			error = ERROR_INTERRUPTED;
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the command with the request; sets error, response code, response and bypass flag. */
	public void doCommand() throws InterruptedException {
		ErrorResponse result = transfer(command, request);
		error = result.getErrorCode();
		responseCode = result.getResponseCode();
	}

	/**
	 * Runs a command with a request on a new connection and waits for it.
	 * 
	 * @return the connection's outcome
	 */
	protected ErrorResponse transfer(int cmd, LbpRequest req) throws InterruptedException {
		SpConnectionI connection;
		try {
			connection = Manager.getInstance().getClientFactory().getConnection();
			configure(connection, req);
			connection.init();
		} catch (InvalidConfigurationException | InstantiationException | IllegalAccessException e) {
			log.error("Could not set up the storage platform connection", e);
			logger.logError(e.getMessage() != null ? e.getMessage() : e.toString());
			return new ErrorResponse(ERROR_SETUP, -1);
		}
		Thread thread = BackupCoreFactory.createClientThread(connection, logger, cmd, data);
		transactionState = 1;
		try {
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				thread.interrupt();
				thread.join();
				throw e;
			}
		} finally {
			transactionState = 0;
		}
		response = connection.getResponse();
		bypassConnection = connection.isBypassConnection();
		return connection.getError();
	}

	private void configure(SpConnectionI connection, LbpRequest req) {
		if (connectionProperties != null) {
			connection.setConnectionProperties(connectionProperties);
		}
		connection.setLogger(logger);
		connection.setRequest(req);
		connection.setPasswordRequestor(requestor != null || req == null ? requestor : req.getPasswordRequestor());
		connection.setProgress(totalProgress);
		connection.setPartProgress(currentProgress);
		connection.setShowProgress(true);
		for (String name : clientProperties.stringPropertyNames()) {
			connection.setProperty(name, clientProperties.getProperty(name));
		}
		if (eventListener != null && connection instanceof SpConnectionContext) {
			((SpConnectionContext) connection).addLBPEventListener(eventListener);
		}
	}

	public int getCommand() {
		return command;
	}

	/** @return the outcome of the last run */
	public ErrorResponse getError() {
		return new ErrorResponse(error, responseCode);
	}

	/** @return what the last run answered, e.g. a file name or the dates */
	public Object getResponse() {
		return response;
	}

	public boolean isBypassConnection() {
		return bypassConnection;
	}

	public LbpRequest getRequest() {
		return request;
	}

	public void setRequest(LbpRequest request) {
		this.request = request;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setConnectionProperties(Properties connectionProperties) {
		this.connectionProperties = connectionProperties;
	}

	/** Adds a property to the request XML of each connection. */
	public void addClientProperty(String name, String value) {
		clientProperties.setProperty(name, value);
	}

	public void setLBPEventListener(LbpEventListener listener) {
		this.eventListener = listener;
	}

	// --- progress: the total (task) and the current (sub-task) progress

	public Progress getTotalProgress() {
		return totalProgress;
	}

	public void setProgress(Progress totalProgress) {
		this.totalProgress = totalProgress;
	}

	public Progress getCurrentProgress() {
		return currentProgress;
	}

	public void setCurrentProgress(Progress currentProgress) {
		this.currentProgress = currentProgress;
	}

	public void setMessage(String message) {
		totalProgress.setMessage(message);
	}

	public void setMaximum(int max) {
		totalProgress.reset(max);
	}

	public int getValue() {
		return (int) totalProgress.getPosition();
	}

	public void setValue(int value) {
		totalProgress.update(value);
	}

	public void setCurrentMsg(String message) {
		currentProgress.setMessage(message);
	}

	public int getCurrentMax() {
		return (int) currentProgress.getTotal();
	}

	public void setCurrentMax(int max) {
		currentProgress.reset(max);
	}

	public void setCurrentValue(int value) {
		currentProgress.update(value);
	}

	@Override
	public String getTaskMessage() {
		return Strings.nullToEmpty(totalProgress.getMessage());
	}

	@Override
	public int getTaskProgressMax() {
		return (int) totalProgress.getTotal();
	}

	@Override
	public int getTaskProgressValue() {
		return (int) totalProgress.getPosition();
	}

	public String getSubTaskDescription() {
		return Strings.nullToEmpty(currentProgress.getMessage());
	}

	public int getSubTaskProgressMax() {
		return (int) currentProgress.getTotal();
	}

	public int getSubTaskProgressValue() {
		return (int) currentProgress.getPosition();
	}

	public float getSubTaskProgressPercentageComplete() {
		long total = currentProgress.getTotal();
		return total <= 0 ? 0F : 100F * currentProgress.getPosition() / total;
	}

	/** @return 1 while a connection is at work (the task may not be cancelled), else 0 */
	public int getTaskTransactionState() {
		return transactionState;
	}
}
