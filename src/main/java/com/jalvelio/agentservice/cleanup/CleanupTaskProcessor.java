/*
 * Runs an array of Runnable tasks in order on one background thread, so start returns at once.
 */
package com.jalvelio.agentservice.cleanup;

import org.apache.log4j.Logger;

public class CleanupTaskProcessor {
    private static final Logger log = Logger.getLogger(CleanupTaskProcessor.class);

    private final Runnable[] cleanupTasks;

    public CleanupTaskProcessor(final Runnable[] cleanupTasks) {
        this.cleanupTasks = cleanupTasks;
    }

    public void start() {
        final Thread cleanupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A throwing task is logged and the loop moves on, so one failure never stops the
                // tasks after it.
                for (final Runnable cleanupTask : cleanupTasks) {
                        try {
                            cleanupTask.run();
                        } catch (Throwable ex) {
                            log.error("Error executing cleanup task.", ex);
                        }
                    }
                }
            },
            "Cleanup-Thread"
        );
        // As a daemon the thread does not keep the JVM alive, so a shutdown can cut a task short.
        cleanupThread.setDaemon(true);
        cleanupThread.setPriority(Thread.MIN_PRIORITY);
        cleanupThread.start();
    }
}
