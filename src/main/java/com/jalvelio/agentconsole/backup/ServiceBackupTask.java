/*
 * Runs a backup through a local service and mirrors its progress. `doTask` opens a ClientComms
 * connection and dispatches a backup for the backup set, unless only progress is to be shown. It
 * then polls the service until its task id stops counting as a backup task, relaying each progress
 * message to the logger. The progress and message getters query that same connection only while
 * `connected` is set. Any IOException in them disconnects and clears the flag, so later calls fall
 * back to zero or the cached message. `cancelTask` only sets a flag, which `doTask` acts on once
 * its thread is interrupted.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentframework.backup.BackupSetTask;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.localcomms.ClientComms;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.CompoundTask;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.log4j.Logger;

public class ServiceBackupTask implements CompoundTask, BackupSetTask {
   private static Logger log4j = Logger.getLogger(ServiceBackupTask.class);
   private final BackupSetId backupSet;
   private ClientComms comms;
   /**
    * Set true only after the ClientComms constructor succeeds in doTask, and cleared on any
    * communication failure and at the end of doTask; every getter checks it before touching comms.
    */
   private volatile boolean connected = false;
   /**
    * Fallback text for the message getters while not connected; it becomes the communication error
    * text after a failed query.
    */
   private String currentMessage = "";
   private static final String commsErr = "Error communicating with service";
   /**
    * Last transaction state read from the service while polling; it is 0 before connecting and is
    * reset to 0 when doTask ends.
    */
   private int transactionState;
   private com.jalvelio.agentframework.logging.Logger logger;
   private MessageBundle rez;
   private boolean showProgressOnly;
   /**
    * Thread running doTask, whose interrupt flag ends the polling loop.
    */
   private Thread currentThread;
   /**
    * Set by cancelTask and read only after an interruption, to decide whether the service is asked
    * to cancel its process.
    */
   private boolean cancelled;

   public ServiceBackupTask(BackupSetId backupSet, com.jalvelio.agentframework.logging.Logger logger) {
      this.transactionState = 0;
      this.rez = AppLocale.getCurrent().getLogRes();
      this.cancelled = false;
      // A null backup set is replaced with the default instance here, so later code uses that
      // instance instead of null.
      this.backupSet = backupSet != null ? backupSet : BackupSetIdUtils.getDefaultInstance();
      this.logger = logger;
   }

   public void setShowProgressOnly(boolean showOnly) {
      this.showProgressOnly = showOnly;
   }

   @Override
   public BackupSetId getBackupSetID() {
      return this.backupSet != null ? this.backupSet : BackupSetIdUtils.getDefaultInstance();
   }

   @Override
   public String getSubTaskDescription() {
      // Starts from the cached message, so a disconnected task keeps reporting its last status or
      // error text.
      String result = this.currentMessage;
      if (this.connected) {
         try {
            result = this.comms.getCurrentMessage();
         } catch (IOException e) {
            // Checked again because another caller may already have cleared the flag; only a
            // caller that still sees it set disconnects and records the error text.
            if (this.connected) {
               this.comms.disconnect();
               this.currentMessage = "Error communicating with service";
            }

            this.connected = false;
            result = this.currentMessage;
         }
      }

      // A null message from the service is turned into an empty string.
      return result != null ? result : "";
   }

   @Override
   public boolean isDisplaySubTaskProgress() {
      return true;
   }

   @Override
   public int getSubTaskProgressMax() {
      int result = 0;
      if (this.connected) {
         try {
            result = this.comms.getCurrentMax();
         } catch (IOException e) {
            if (this.connected) {
               this.comms.disconnect();
            }

            this.connected = false;
         }
      }

      return result;
   }

   @Override
   public int getSubTaskProgressValue() {
      int result = 0;
      if (this.connected) {
         try {
            result = this.comms.getCurrentVal();
         } catch (IOException e) {
            if (this.connected) {
               this.comms.disconnect();
            }

            this.connected = false;
         }
      }

      return result;
   }

   @Override
   public float getSubTaskProgressPercentageComplete() {
      int max = this.getSubTaskProgressMax();
      // Max and value come from two separate queries, so they may reflect slightly different
      // moments; for example max 200 and value 50 give 25.0, and max 0 gives 0 instead of dividing
      // by zero.
      return max == 0 ? 0.0F : 100.0F * (float)this.getSubTaskProgressValue() / (float)max;
   }

   @Override
   public float getTaskProgressPercentageComplete() {
      int max = this.getTaskProgressMax();
      return max == 0 ? 0.0F : 100.0F * (float)this.getTaskProgressValue() / (float)max;
   }

   @Override
   public int getTaskProgressValue() {
      int result = 0;
      if (this.connected) {
         try {
            result = this.comms.getProgressVal();
         } catch (IOException e) {
            if (this.connected) {
               this.comms.disconnect();
            }

            this.connected = false;
         }
      }

      return result;
   }

   @Override
   public int getTaskProgressMax() {
      int result = 0;
      if (this.connected) {
         try {
            result = this.comms.getProgressMax();
         } catch (IOException e) {
            if (this.connected) {
               this.comms.disconnect();
            }

            this.connected = false;
         }
      }

      return result;
   }

   @Override
   public String getTaskMessage() {
      String result = this.currentMessage;
      if (this.connected) {
         try {
            result = this.comms.getCurrentProcess();
            // The service's process name is used only while its current task id is a backup task;
            // otherwise the cached message is returned.
            if (!AbstractServiceTask.isBackupTaskID(this.comms.getTaskId())) {
               result = this.currentMessage;
            }
         } catch (IOException e) {
            if (this.connected) {
               this.comms.disconnect();
               this.currentMessage = "Error communicating with service";
            }

            this.connected = false;
            result = this.currentMessage;
         }
      }

      return result != null ? result : "";
   }

   private void logInterruptMsg(String msg) {
      // The line is timestamp, user and computer resolved from the environment template, then the
      // message; it always goes to standard output and is appended to interrupted-sbt.log only
      // when the debug.interrupt system property is true.
      String logStr = new Date() + " " + StringUtils.resolveEnvStrTemplate("%USERNAME% @ %ComputerName%") + ": " + msg;
      System.out.println(logStr);
      if (Boolean.parseBoolean(System.getProperty("debug.interrupt"))) {
         File f = new File(Files.getInstallDir(), "interrupted-sbt.log");
         PrintWriter w = null;

         try {
            // FileWriter opens in append mode, so repeated interruptions accumulate in the same
            // file.
            w = new PrintWriter(new FileWriter(f, true));
            w.write(logStr);
            w.write("\r\n\r\n\r\n");
            w.flush();
         } catch (Exception e) {
            log4j.warn("Error logging interrupt message", e);
         } finally {
            try {
               w.close();
            } catch (Exception closeEx) {
            }

         }

      }
   }

   /**
    * Throws and immediately catches a RuntimeException only to capture the current call stack,
    * which is logged through log4j and appended to interrupted-sbt.log in the install directory.
    */
   private void logStackTrace() {
      try {
         throw new RuntimeException("Thread.interrupt() was called");
      } catch (Exception e) {
         log4j.warn("Exception", e);
         File f = new File(Files.getInstallDir(), "interrupted-sbt.log");
         PrintWriter w = null;

         try {
            w = new PrintWriter(new FileWriter(f, true));
            w.write(new Date() + " " + StringUtils.resolveEnvStrTemplate("%USERNAME% @ %ComputerName%") + ": ");
            e.printStackTrace(w);
            w.write("\r\n\r\n\r\n");
            w.flush();
         } catch (Exception writeEx) {
            this.logger.logError("Error writing to file interrupted.log", writeEx);
         } finally {
            try {
               w.close();
            } catch (Exception closeEx) {
            }

         }

      }
   }

   /**
    * Connects, optionally dispatches the backup, then blocks, polling the service and logging its
    * messages until the backup task ends or this thread is interrupted; it always disconnects
    * before returning, except on a failed connect.
    */
   @Override
   public void doTask() {
      this.currentThread = Thread.currentThread();
      boolean interrupted = false;

      try {
         this.logger.prlog(this.rez.getString("S_B_T_Connecting_to_service"));
         UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
         // Host comes from the service.address user setting, defaulting to the loopback address;
         // the port is the service's binary protocol port.
         String host = settings.getString("service.address", "127.0.0.1");
         int port = Manager.getInstance().getService().getBinaryProtocolPort();
         this.comms = new ClientComms(host, port);
         // On connect failure the method returns with comms null and connected false, so every
         // getter keeps returning its default.
         this.connected = true;
      } catch (IOException e) {
         this.logger.prlogErr(this.rez.getString("S_B_T_Service_not_running"));
         this.logger.logError(this.rez.getString("S_B_T_Service_connection_failed") + " " + e.getMessage());
         return;
      }

      try {
         int msgCount = 0;
         this.logger.prlog(this.rez.getString("S_B_T_Starting_backup"));
         // In show-progress-only mode no backup is dispatched; the task just follows whatever
         // backup the service is already running.
         if (!this.showProgressOnly) {
            boolean result = false;

            // Up to three dispatch attempts, each failure followed by a 5000 ms sleep, so three
            // failures wait 15 seconds in total before the IOException below is thrown.
            for(int count = 0; count < 3; ++count) {
               result = this.comms.backupNow(this.backupSet);
               if (result) {
                  break;
               }

               this.logger.prlog(this.rez.getString("S_B_T_Dispatch_failed_trying_again"));
               Thread.sleep(5000L);
            }

            if (!result) {
               throw new IOException("Could not dispatch backup even after repeated attempts. Giving up.");
            }
         }

         this.transactionState = this.comms.getTransactionState();

         // Polls every 200 ms while the service reports a backup task id and this thread has not
         // been interrupted.
         while(AbstractServiceTask.isBackupTaskID(this.comms.getTaskId()) && !this.currentThread.isInterrupted()) {
            this.transactionState = this.comms.getTransactionState();

            // msgCount is the index of the next unread message; with msgCount 3 and a count of 5,
            // messages 3 and 4 are logged and msgCount ends at 5.
            for(int count = this.comms.getProgressMessageCount(); count > msgCount; this.logMessageInContext(this.comms.getProgressMessage(msgCount++))) {
               this.transactionState = this.comms.getTransactionState();
            }

            Thread.sleep(200L);
         }

         // Thread.interrupted() clears the flag and turns it into an InterruptedException, so
         // interruption takes the handler below; the flag is restored after the wait.
         if (Thread.interrupted()) {
            throw new InterruptedException("Task interrupted.");
         }

         // Drains messages the service posted after the last poll, so the final ones are not lost.
         int finalMsgCount = this.comms.getProgressMessageCount();

         for(this.transactionState = this.comms.getTransactionState(); finalMsgCount > msgCount; this.logMessageInContext(this.comms.getProgressMessage(msgCount++))) {
            this.transactionState = this.comms.getTransactionState();
         }
      } catch (InterruptedIOException e) {
         interrupted = true;

         try {
            if (Boolean.parseBoolean(System.getProperty("debug.interrupt"))) {
               this.logInterruptMsg("Backup Stop Attempt by InterruptedIOException: ServiceBackupTask 380");
               this.logStackTrace();
            }

            // Without a prior cancelTask, the service's process is left running and only this task
            // stops watching it.
            if (this.cancelled) {
               this.comms.cancelProcess();
            }
         } catch (IOException cancelEx) {
            this.logger.prlog(this.rez.getString("S_B_T_Could_not_cancel_backup"));
         }
      } catch (IOException e) {
         log4j.warn("IOException", e);
         this.logger.prlog("Backup command failed");
         this.logger.logError("Backup command failed: " + e.getMessage());
         this.connected = false;
         this.transactionState = 0;
         this.comms.disconnect();
         return;
      } catch (InterruptedException e) {
         interrupted = true;

         try {
            if (Boolean.parseBoolean(System.getProperty("debug.interrupt"))) {
               this.logInterruptMsg("Backup Stop Attempt by InterruptedException: ServiceBackupTask 408");
               this.logStackTrace();
            }

            if (this.cancelled) {
               this.comms.cancelProcess();
            }
         } catch (IOException cancelEx) {
            this.logger.prlog(this.rez.getString("S_B_T_Could_not_cancel_backup"));
         }
      } catch (Exception e) {
         log4j.warn("Exception", e);
      }

      // After an interruption, polls every 100 ms while the service's task id is still 1; another
      // interruption or an IO error ends the wait early.
      if (interrupted) {
         try {
            while(this.comms.getTaskId() == 1) {
               Thread.sleep(100L);
            }
         } catch (InterruptedException e) {
            log4j.debug("Ignoring further thread cancellations.", e);
         } catch (InterruptedIOException e) {
            log4j.debug("Ignoring further thread cancellations.", e);
         } catch (IOException e) {
            log4j.warn("Exception while waiting for backup to terminate after cancel.", e);
         }

         // Restores the interrupt status cleared earlier, so the caller can still see that the
         // thread was interrupted.
         Thread.currentThread().interrupt();
      }

      // Common cleanup: the flag is cleared before disconnecting, so the getters stop using the
      // connection.
      this.transactionState = 0;
      this.connected = false;
      this.comms.disconnect();
   }

   /**
    * Messages prefixed "M:", "E:" or "W:" lose the prefix and go to the normal, error or warning
    * log; for example "W:abc" logs the warning "abc", and any other message is logged unchanged.
    */
   private void logMessageInContext(String msg) {
      if (msg.startsWith("M:")) {
         this.logger.prlog(msg.substring(2));
      } else if (msg.startsWith("E:")) {
         this.logger.prlogErr(msg.substring(2));
      } else if (msg.startsWith("W:")) {
         this.logger.prlogWarn(msg.substring(2));
      } else {
         this.logger.prlog(msg);
      }

   }

   @Override
   public int getTaskTransactionState() {
      // Reflects the last state seen while polling, and is 0 before connecting and after doTask
      // finishes.
      return this.transactionState;
   }

   @Override
   public boolean wasTaskSuccessful() {
      return true;
   }

   /**
    * Only sets the flag; the running doTask thread must also be interrupted for cancelProcess to
    * be sent.
    */
   @Override
   public void cancelTask() {
      this.cancelled = true;
   }
}
