/*
 * Declares a mutable set of settings that describe one connection's behaviour and reporting:
 * logger, progress display, transfer listener, total and current progress trackers, backup
 * statistics, a new-version flag and the request type, each read and written through a getter and
 * setter pair.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.spcomms.SpTransferListener;
import com.jalvelio.util.stream.Progress;

public interface SpConnectionProperties
{

	/**
	 * In the implementation in this document, this returns a new object whose fields refer to the
	 * same logger, listener, progress and statistics objects, so only reassigning a setting on one
	 * side leaves the other side unchanged.
	 */
	public SpConnectionProperties copy();

	public Logger getLogger();

	public void setLogger(Logger logger);

	public boolean isShowProgress();

	public void setShowProgress(boolean showProgress);

	public SpTransferListener getSpTransferListener();

	public void setSpTransferListener(SpTransferListener clientCallback);

	public Progress getTotalProgress();

	public void setTotalProgress(Progress totalProgress);

	public Progress getCurrentProgress();

	public void setCurrentProgress(Progress currentProgress);

	public BackupStats getStatistics();

	public void setStatistics(BackupStats stat);

	public boolean isRetrieveNewVersion();

	public void setRetrieveNewVersion(boolean retrieveNewVersion);

	public SpRequestType getRequestType();

	public void setRequestType(SpRequestType requestType);

}
