/*
 * Checked exception for connection errors, offering the four standard Throwable constructor forms.
 */
package com.jalvelio.agentservice.spcomms;

public class SpConnectionException extends Exception {
  public SpConnectionException() {
  }

  public SpConnectionException(Throwable cause) {
    super(cause);
  }
  public SpConnectionException(String message) {
    super(message);
  }

  public SpConnectionException(String message, Throwable cause) {
    super(message, cause);
  }

}
