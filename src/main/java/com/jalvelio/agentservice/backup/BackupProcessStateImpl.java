/*
 * A plain mutable holder that implements BackupProcessState: each getter returns exactly what its
 * setter last stored, with no validation, copying or locking. Until a setter runs, object fields
 * are null, numbers 0 and flags false, except the backup folder. The steps share one instance. The
 * transfer step reads the backup statistics and index model to build its cache updater, and writes
 * an error only while the current one is 0. The daily-message helper writes the message only when
 * the platform's answer carries a non-blank one.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.cnp.ResourcePostBackupDiffHandler;
import com.jalvelio.agentframework.index.indexing.SelectionIndexingResult;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.spcomms.DeduplicationSavings;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;

import java.io.File;
import java.util.List;

/** The values the steps of one backup share; the backup folder is the temporary backup folder until set. */
public class BackupProcessStateImpl implements BackupProcessState {

	private long compressedBackupSize;
	/**
	 * Null until set; the transfer step passes it, with the backup statistics, to the cache
	 * updater of a disk snapshot.
	 */
	private IndexModel indexModel;
	private long waitTime;
	private boolean dialupError;
	private boolean versionRestartEnabled;
	private boolean bypassConnection;
	private boolean bypassSuccess;
	/**
	 * The transfer step reads this when it updates the cache of a disk snapshot, so it must be set
	 * before that step runs.
	 */
	private BackupStats backupStats;
	private BackupStats segmentedStatsSummary;
	/**
	 * Resolved once per instance, when it is constructed, so later changes to what Files resolves
	 * do not reach an existing state.
	 */
	private File backupDir = Files.getFile(Files.BACKUP_DIR);
	/**
	 * Stays null when the platform's answer has no message or only whitespace, because the helper
	 * that fills it skips those.
	 */
	private String dailyMessage;
	private boolean preBackupCheckDone;
	private DeduplicationSavings deduplicationSavings;
	private ResourcePostBackupDiffHandler postBackupIndexUpdater;
	private ConsumeablePayload payload;
	private CacheTarget deltaPatchTemporaryCacheTarget;
	private CacheTarget binaryPatchTemporaryCacheTarget;
	private SelectionIndexingResult selectionIndexingResult;
	/**
	 * 0 means no error. The transfer step writes its code, for example -12 for an interrupted
	 * transfer or -29 for a failed cache update, only while this is still 0, so the first failure
	 * recorded is kept.
	 */
	private int error;
	/**
	 * Null until set.
	 */
	private List<String> mandatoryFiles;

	@Override
	public long getCompressedBackupSize() {
		return compressedBackupSize;
	}

	@Override
	public void setCompressedBackupSize(long compressedBackupSize) {
		this.compressedBackupSize = compressedBackupSize;
	}

	@Override
	public IndexModel getIndexModel() {
		return indexModel;
	}

	@Override
	public void setIndexModel(IndexModel indexModel) {
		this.indexModel = indexModel;
	}

	@Override
	public long getWaitTime() {
		return waitTime;
	}

	@Override
	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	@Override
	public boolean isDialupError() {
		return dialupError;
	}

	@Override
	public void setDialupError(boolean dialupError) {
		this.dialupError = dialupError;
	}

	@Override
	public boolean isVersionRestartEnabled() {
		return versionRestartEnabled;
	}

	@Override
	public void setVersionRestartEnabled(boolean versionRestartEnabled) {
		this.versionRestartEnabled = versionRestartEnabled;
	}

	@Override
	public boolean isBypassConnection() {
		return bypassConnection;
	}

	@Override
	public void setBypassConnection(boolean bypassConnection) {
		this.bypassConnection = bypassConnection;
	}

	@Override
	public boolean isBypassSuccess() {
		return bypassSuccess;
	}

	@Override
	public void setBypassSuccess(boolean bypassSuccess) {
		this.bypassSuccess = bypassSuccess;
	}

	@Override
	public BackupStats getBackupStats() {
		return backupStats;
	}

	@Override
	public void setBackupStats(BackupStats backupStats) {
		this.backupStats = backupStats;
	}

	@Override
	public BackupStats getSegmentedStatsSummary() {
		return segmentedStatsSummary;
	}

	@Override
	public void setSegmentedStatsSummary(BackupStats segmentedStatsSummary) {
		this.segmentedStatsSummary = segmentedStatsSummary;
	}

	@Override
	public File getBackupDir() {
		return backupDir;
	}

	@Override
	public void setBackupDir(File backupDir) {
		this.backupDir = backupDir;
	}

	@Override
	public String getDailyMessage() {
		return dailyMessage;
	}

	@Override
	public void setDailyMessage(String dailyMessage) {
		this.dailyMessage = dailyMessage;
	}

	@Override
	public boolean isPreBackupCheckDone() {
		return preBackupCheckDone;
	}

	@Override
	public void setPreBackupCheckDone(boolean preBackupCheckDone) {
		this.preBackupCheckDone = preBackupCheckDone;
	}

	@Override
	public DeduplicationSavings getDeduplicationSavings() {
		return deduplicationSavings;
	}

	@Override
	public void setDeduplicationSavings(DeduplicationSavings deduplicationSavings) {
		this.deduplicationSavings = deduplicationSavings;
	}

	@Override
	public ResourcePostBackupDiffHandler getPostBackupIndexUpdater() {
		return postBackupIndexUpdater;
	}

	@Override
	public void setPostBackupIndexUpdater(ResourcePostBackupDiffHandler postBackupIndexUpdater) {
		this.postBackupIndexUpdater = postBackupIndexUpdater;
	}

	@Override
	public ConsumeablePayload getPayload() {
		return payload;
	}

	@Override
	public void setPayload(ConsumeablePayload payload) {
		this.payload = payload;
	}

	@Override
	public CacheTarget getDeltaPatchTemporaryCacheTarget() {
		return deltaPatchTemporaryCacheTarget;
	}

	@Override
	public void setDeltaPatchTemporaryCacheTarget(CacheTarget deltaPatchTemporaryCacheTarget) {
		this.deltaPatchTemporaryCacheTarget = deltaPatchTemporaryCacheTarget;
	}

	@Override
	public CacheTarget getBinaryPatchTemporaryCacheTarget() {
		return binaryPatchTemporaryCacheTarget;
	}

	@Override
	public void setBinaryPatchTemporaryCacheTarget(CacheTarget binaryPatchTemporaryCacheTarget) {
		this.binaryPatchTemporaryCacheTarget = binaryPatchTemporaryCacheTarget;
	}

	@Override
	public SelectionIndexingResult getSelectionIndexingResult() {
		return selectionIndexingResult;
	}

	@Override
	public void setSelectionIndexingResult(SelectionIndexingResult selectionIndexingResult) {
		this.selectionIndexingResult = selectionIndexingResult;
	}

	@Override
	public int getError() {
		// Callers test this against 0 to tell whether an earlier step already failed.
		return error;
	}

	@Override
	public void setError(int error) {
		this.error = error;
	}

	@Override
	public List<String> getMandatoryFiles() {
		return mandatoryFiles;
	}

	@Override
	public void setMandatoryFiles(List<String> mandatoryFiles) {
		// The list is kept by reference, so later changes the caller makes to it are visible
		// through the getter.
		this.mandatoryFiles = mandatoryFiles;
	}
}
