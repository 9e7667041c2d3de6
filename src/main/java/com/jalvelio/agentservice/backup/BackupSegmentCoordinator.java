/*
 * Contract for running one backup segment and reporting its progress to registered listeners.
 */
package com.jalvelio.agentservice.backup;

public interface BackupSegmentCoordinator {

	void addProgressListener(BackupProgressListener progressListener);

	void removeProgressListener(BackupProgressListener progressListener);

	BackupSegmentResult processSegment();

}
