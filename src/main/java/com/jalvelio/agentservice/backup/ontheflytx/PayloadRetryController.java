/*
 * Runs a payload task and, when it throws RetryableException, reconnects the payload target and
 * runs the task again. Before each reconnect attempt it logs a localized warning and sleeps for
 * the configured delay. It gives up with BackupException once the try counter reaches the
 * configured retry count. After a successful reconnect it restarts the current progress item and
 * loops to evaluate the task again, and a result without error commits that item.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.payload.PayloadTarget;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.SplitProgress;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class PayloadRetryController {
  private static final Logger log = Logger.getLogger(PayloadRetryController.class);

  /**
   * Counts a failure as retryable when a RetryableIOException appears anywhere in its cause chain.
   */
  public static final PayloadRetryCheck RetryEnabledCheck = new PayloadRetryCheck() {
    @Override
    public boolean isRetryable(IOException throwable) {
      return RetryableIOException.isCausedBy(throwable);
    }
  };

  public static final PayloadRetryCheck RetryDisabledCheck = new PayloadRetryCheck() {
    @Override
    public boolean isRetryable(IOException throwable) {
      return false;
    }
  };

  private final PayloadReconnectionSettings payloadReconnectionSettings;
  private final SplitProgress payloadProgress;
  private final com.jalvelio.agentframework.logging.Logger logger;
  private final MessageBundle logMessages;

  /**
   * Private and never reset, so the retry limit caps reconnect attempts across all execute calls
   * on this controller, not per task.
   */
  private int tryCount;

  public PayloadRetryController(PayloadReconnectionSettings payloadReconnectionSettings,
      SplitProgress payloadProgress, com.jalvelio.agentframework.logging.Logger logger,
      MessageBundle logMessages) {
    if (payloadReconnectionSettings == null) {
      throw new ArgumentNullException("payloadReconnectionSettings");
    }
    if (payloadProgress == null) {
      throw new ArgumentNullException("payloadProgress");
    }
    this.payloadReconnectionSettings = payloadReconnectionSettings;
    this.payloadProgress = payloadProgress;
    this.logger = logger;
    this.logMessages = logMessages;
  }

  public <T, E> Result<T, E> execute(PayloadTarget payloadTarget,
      RetryablePayloadTask<Result<T, E>> task) throws BackupException, InterruptedException {
    while (true) {
      try {
        Result<T, E> result = task.evaluate();
        // Error results are returned without committing progress.
        if (!result.isError()) {
          payloadProgress.commitCurrent();
        }
        return result;
      } catch (RetryableException retryableException) {
        boolean connected;
        if (!payloadTarget.isReconnectSupported()) {
          throw new BackupException("The payload target does not support retries.",
              retryableException);
        }
        connected = false;
        do {
          // Checked before counting: with a retry count of 3, three reconnect attempts run and the
          // next failure throws; with 0, the first retryable failure throws.
          if (tryCount >= payloadReconnectionSettings.getRetryCount()) {
            log.error("Number of retries exceeded.");
            throw new BackupException("Number of retries exceeded.", retryableException);
          }
          tryCount++;
          log.info("Waiting to reconnect.");
          Object[] margs = new Object[1];
          // Integer division turns the delay in milliseconds into whole seconds for the message,
          // e.g. 2500 becomes 2.
          margs[0] = payloadReconnectionSettings.getRetryDelay() / 1000;
          String msg = MessageFormat.format(logMessages.getString("B_P_RETRY_TEMPLATE"), margs);
          logger.logError(logMessages.getString("B_P_Connection_error"));
          logger.prlogErr(logMessages.getString("B_P_Connection_error"));
          logger.logWarning(msg);
          logger.prlogWarn(msg);
          Thread.sleep(payloadReconnectionSettings.getRetryDelay());
          try {
            payloadTarget.reconnect();
            connected = true;
            logger.logInfo(logMessages.getString("B_C_Checking_for_differences"));
            logger.prlog(logMessages.getString("B_C_Checking_for_differences"));
          } catch (InterruptedIOException ex) {
            InterruptedException interruptedException = new InterruptedException("Reconnect cancelled.");
            interruptedException.initCause(ex);
            throw interruptedException;
          } catch (IOException ex) {
            log.error("Failed to reconnect.", ex);
          }
        } while (!connected);
        // Resets the current progress item before the outer loop evaluates the task again from the
        // beginning.
        payloadProgress.restartCurrent();
      }
    }
  }
}
