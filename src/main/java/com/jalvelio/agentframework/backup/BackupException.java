/*
 * A checked exception for a failed backup, with a message and optionally the underlying cause.
 */
package com.jalvelio.agentframework.backup;

/** A backup failed. */
public class BackupException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BackupException(String message)
    {
        super(message);
    }

    public BackupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
