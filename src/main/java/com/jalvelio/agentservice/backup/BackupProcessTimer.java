package com.jalvelio.agentservice.backup;

import java.util.Date;

/** When the backup process started. */
public interface BackupProcessTimer {

	Date getStartDate();
}
