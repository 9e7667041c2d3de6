/*
 * Holds connection settings in plain fields with defaults chosen so that a fresh instance is
 * usable without configuration. Setters store whatever they are given, null included, with no
 * validation, and getters return the stored reference. The copy method rebuilds an instance
 * through the public setters, so it carries every field.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.logging.NullLogger;
import com.jalvelio.agentframework.spcomms.SpTransferListener;
import com.jalvelio.util.stream.Progress;

public final class SpConnectionPropertiesImpl implements SpConnectionProperties {

    /**
     * Starts as a NullLogger so callers can log without first calling setLogger; a later
     * setLogger(null) replaces it and removes that guarantee.
     */
    private Logger logger = new NullLogger();

    /**
     * Progress display is on by default and must be turned off explicitly.
     */
    private boolean showProgress = true;

    private boolean retrieveNewVersion = false;

    /**
     * Listener, progress trackers and statistics all start null, so code that reads them has to
     * handle their absence until a setter has been called.
     */
    private SpTransferListener spTransferListener = null;

    private Progress totalProgress = null;

    private Progress currentProgress = null;

    private BackupStats statistics = null;

    /**
     * Starts as Unknown rather than null, so getRequestType returns a value even on an
     * unconfigured instance.
     */
    private SpRequestType requestType = SpRequestType.Unknown;

    @Override
    public SpConnectionProperties copy() {
        // The copy is shallow: the same Progress and BackupStats objects are shared, so progress
        // updates made through the copy are seen through the original too.
        SpConnectionProperties result = new SpConnectionPropertiesImpl();
        result.setLogger(logger);
        result.setShowProgress(showProgress);
        result.setSpTransferListener(spTransferListener);
        result.setTotalProgress(totalProgress);
        result.setCurrentProgress(currentProgress);
        result.setStatistics(statistics);
        result.setRetrieveNewVersion(retrieveNewVersion);
        result.setRequestType(requestType);
        return result;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public boolean isShowProgress() {
        return showProgress;
    }

    @Override
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    @Override
    public SpTransferListener getSpTransferListener() {
        return spTransferListener;
    }

    @Override
    public void setSpTransferListener(SpTransferListener clientCallback) {
        this.spTransferListener = clientCallback;
    }

    @Override
    public Progress getTotalProgress() {
        return totalProgress;
    }

    @Override
    public void setTotalProgress(Progress totalProgress) {
        this.totalProgress = totalProgress;
    }

    @Override
    public Progress getCurrentProgress() {
        return currentProgress;
    }

    @Override
    public void setCurrentProgress(Progress currentProgress) {
        this.currentProgress = currentProgress;
    }

    @Override
    public BackupStats getStatistics() {
        return statistics;
    }

    @Override
    public void setStatistics(BackupStats stat) {
        this.statistics = stat;
    }

    @Override
    public boolean isRetrieveNewVersion() {
        return retrieveNewVersion;
    }

    @Override
    public void setRetrieveNewVersion(boolean retrieveNewVersion) {
        this.retrieveNewVersion = retrieveNewVersion;
    }

    @Override
    public SpRequestType getRequestType() {
        return requestType;
    }

    @Override
    public void setRequestType(SpRequestType requestType) {
        this.requestType = requestType;
    }

}
