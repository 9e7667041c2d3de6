package com.jalvelio.agentframework.backup;

/** A task that runs on one backup set (marks the console's backup tasks). */
public interface BackupSetTask
{
}
