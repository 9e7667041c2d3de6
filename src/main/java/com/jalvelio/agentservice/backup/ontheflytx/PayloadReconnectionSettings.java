/*
 * Retry limit and delay, in milliseconds, for reconnecting a payload target.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

public interface PayloadReconnectionSettings {
  int getRetryCount();

  int getRetryDelay();
}
