package com.jalvelio.agentservice.upgrade.model;

/**
 * Backup Types. They are either streamed directly to the backup (without any local temporary storage)
 * or staged locally first and uploaded from there.
 */
public enum BackupType {

    /**
     * STREAM is reported when minimize disk usage is on; otherwise STAGED.
     */
    STREAM,
    STAGED;

}
