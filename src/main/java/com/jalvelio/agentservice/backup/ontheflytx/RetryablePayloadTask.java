/*
 * A payload step that PayloadRetryController reruns after a RetryableException and a reconnect.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.agentframework.backup.BackupException;

public interface RetryablePayloadTask<T> {
  T evaluate() throws RetryableException, BackupException, InterruptedException;
}
