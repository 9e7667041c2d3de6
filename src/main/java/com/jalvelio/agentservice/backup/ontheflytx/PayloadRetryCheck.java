package com.jalvelio.agentservice.backup.ontheflytx;

import java.io.IOException;

/**
 * Decides whether a failed I/O may be retried. The controller provides an enabled and a disabled
 * variant.
 */
public interface PayloadRetryCheck {
  /**
   * Returns if the throwable caused by an IOException is retry-able.
   * @param throwable The exception that caused this I/O operation to fail
   * @return true if retry-able
   */
  boolean isRetryable(IOException throwable);
}
