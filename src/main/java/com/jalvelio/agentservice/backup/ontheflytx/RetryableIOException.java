/*
 * Marks an I/O failure as retryable by wrapping it with the same message and the original as
 * cause.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import java.io.IOException;

public class RetryableIOException extends IOException {

  public RetryableIOException(IOException cause) {
    super(cause.getMessage());
    initCause(cause);
  }

  public static RetryableIOException findCausedBy(IOException e) {
    // Starts at e itself and returns the first marker found in the cause chain, or null if there
    // is none.
    for (Throwable cause = e; cause != null; cause = cause.getCause()) {
      if (cause instanceof RetryableIOException) {
        return (RetryableIOException) cause;
      }
    }
    return null;
  }

  public static boolean isCausedBy(IOException e) {
    RetryableIOException exception = findCausedBy(e);
    return exception != null;
  }
}
