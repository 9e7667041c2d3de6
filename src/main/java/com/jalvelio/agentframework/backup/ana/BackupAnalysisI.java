package com.jalvelio.agentframework.backup.ana;

import java.util.Iterator;

/** Counts the warnings and exceptions of a backup by key (e.g. "warning.plugin.script"); sent in the backup report. */
public interface BackupAnalysisI
{
    void addWarning(String key);

    void addException(String key);

    boolean hasWarnings();

    boolean hasExceptions();

    Iterator<String> getWarningKeys();

    Iterator<String> getExceptionKeys();

    int getWarningCount(String key);

    int getExceptionCount(String key);

    /**
     * Records the exception for a backup error code (0 is none).
     * @throws InterruptedException when the code tells that the backup was interrupted
     */
    void translateError(int errorCode) throws InterruptedException;
}
