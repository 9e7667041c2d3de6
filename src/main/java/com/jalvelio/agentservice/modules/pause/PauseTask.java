/*
 * Service task that blocks its worker until a given file is deleted, a timeout in seconds passes,
 * or the thread is interrupted, whichever comes first. The constructor requires at least one of
 * the two limits. It polls every 100 ms and reports elapsed time, plus remaining time when there
 * is a timeout, to both the progress log and log4j. Equality rests on a private identity object,
 * so two tasks with the same arguments are never equal.
 */
package com.jalvelio.agentservice.modules.pause;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.logging.BasicTaskLogger;
import com.jalvelio.util.text.FormatUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

@TaskId(41)
@TaskPriority(999)
public class PauseTask extends AbstractServiceTask {
    private static final Logger log = Logger.getLogger(PauseTask.class);
    /**
     * Gives each instance its own identity for equals and hashCode.
     */
    private final Object id = new Object();
    private final String pausePath;
    private final Integer timeoutInSeconds;

    // timeoutInSeconds == null: no maximum wait time, only wait for pausePath to be deleted
    public PauseTask(String pausePath, Integer timeoutInSeconds) {
        super(999);

        if (pausePath == null && timeoutInSeconds == null)
            throw new IllegalArgumentException("both arguments must not be null");
        this.timeoutInSeconds = timeoutInSeconds;
        this.pausePath = pausePath;
    }

    @Override
    public void doTask() {
        BasicTaskLogger logger = new BasicTaskLogger(progressLog, null);
        if (pausePath != null) {
            String msg = "Waiting for '" + pausePath + "' to be deleted.";
            logger.prlog(msg);
            log.info(msg);
        }

        if (timeoutInSeconds != null) {
            String msg = "Waiting for " + timeoutInSeconds + " seconds.";
            logger.prlog(msg);
            log.info(msg);
        }

        final long startTime = System.currentTimeMillis();
        long nextReportCount = 0L;
        long reportInterval = 1000L;

        for (; ; ) {
            // This is checked before the first sleep, so a path that is already absent ends the
            // task at once.
            if (pausePath != null && !Files.exists(Paths.get(pausePath))) {
                String msg = pausePath + " has been deleted, resuming.";
                logger.prlog(msg);
                log.info(msg);
                break;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // Ends the wait on interruption rather than propagating it, and leaves the
                // interrupt flag cleared.
                Thread.interrupted();
                String msg = Shortcuts.$L("Interrupted_by_user");
                logger.prlogErr(msg);
                log.info(msg);
                break;
            }
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - startTime;
            // The timeout is compared in milliseconds; for example, 30 seconds ends the loop once
            // more than 30000 ms have elapsed.
            if (timeoutInSeconds != null && elapsedTime > (1000 * timeoutInSeconds)) {
                String msg = "Timeout has expired, resuming.";
                logger.prlog("Timeout has expired, resuming.");
                log.info("Timeout has expired, resuming.");
                break;
            }

            // Throttles reports. The first report comes when elapsed reaches 1000 ms (count 1 > 0)
            // and sets next to 2. The next report then waits for count 3 at 3000 ms, so after the
            // first, reports come about every two seconds.
            long reportCount = elapsedTime / reportInterval;
            if (reportCount > nextReportCount) {
                nextReportCount = reportCount + 1;
                String elapsedTimeText = FormatUtils.formatElaspedTime((int) (elapsedTime / 1000));
                if (timeoutInSeconds != null) {
                    // Remaining time is in whole seconds with truncation; for example, a timeout
                    // of 10 and 3500 ms elapsed give 10 - 3 = 7.
                    String remainingTimeText = FormatUtils.formatElaspedTime(timeoutInSeconds - (int) (elapsedTime / 1000));
                    String msg = "Waited for " + elapsedTimeText + ", " + remainingTimeText + " remaining.";
                    logger.prlog(msg);
                    log.info(msg);
                } else {
                    String msg = "Waited for " + elapsedTimeText;
                    logger.prlog(msg);
                    log.info(msg);
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PauseTask)) return false;
        PauseTask pauseTask = (PauseTask) o;
        return id.equals(pauseTask.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
