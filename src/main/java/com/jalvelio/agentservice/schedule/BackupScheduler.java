package com.jalvelio.agentservice.schedule;

import com.jalvelio.agentframework.backup.BackupTypeId;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskExitListener;
import com.jalvelio.agentframework.tasks.TaskQueueI;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.BackupTask;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.util.DateUtils;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 
 * Responsible for queueing backup tasks when
 * their time has come.
 *
 */
public final class BackupScheduler extends Thread implements ApplicationContextAware {

    /**
     * Runs as its own thread. It wakes every 500 ms but does a full schedule check at most once
     * per SCHEDULE_CHECK_INTERVAL_MS (5 s). The recentBackups monitor also guards waiting and
     * nextCleanup.
     */
    private static final Logger logger = Logger.getLogger(BackupScheduler.class);
    
    private static final long CLEANUP_INTERVAL_MS = 60000L;
    private static final long SCHEDULE_CHECK_INTERVAL_MS = 5000;

    /**
     * Minutes backups of the same backup set must be separated by 
     */
    public static final int BACKUP_REST_TIME_MINUTES = 10;

    /**
     * Contains recent backup set backups with time stamps so we can rest for a bit before attempting another one.
     */
    private final Map<BackupSetId, Date> recentBackups = new HashMap<BackupSetId, Date>(10);

    private TaskQueueI<AbstractServiceTask> queue;
    private TaskExitListener afterTaskDoneListener;
    private long nextCleanup = System.currentTimeMillis();

    protected volatile boolean stopFlag;
    protected volatile boolean disabled;
    private int waiting = 0;

    private BackupSetManagerI manager;

    private ApplicationContext applicationContext;

    private final LoadingCache<BackupSetId, Boolean> backupSetEmptyCache;


    public BackupScheduler(final TaskProcessor queue, final BackupSetManagerI manager) {
        super("BackupScheduler");
        if (queue == null) throw new ArgumentNullException("queue");
        if (manager == null) throw new ArgumentNullException("manager");

        this.queue = queue;
        this.afterTaskDoneListener = queue.getAfterTaskDoneListener();
        this.manager = manager;

        // Entries expire 30 s after loading. A set that stops being empty may therefore be skipped
        // for up to 30 s more.
        this.backupSetEmptyCache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build(new CacheLoader<BackupSetId, Boolean>() {
                @Override
                public Boolean load(BackupSetId backupSetId) throws Exception {
                    // isEmpty() potentially iterates the whole backup set if not empty
                    // can slow down the scheduler if done too often
                    // cache the result for a short period of time to avoid getting lost in schedule checking
                    return manager.getBackupSetI(backupSetId).isEmpty();
                }
            });
    }

    public void init() {
        this.start();
    }
    /**
     * Interrupting makes run() return from its sleep. stopnow() only takes effect at the next loop
     * check.
     */
    public void shutdown() {
        this.interrupt();
    }
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    /** 
     * Keeps a set of recent backups as part of {@link #recentBackups} 
     */
    protected void addRecentBackup(BackupSetId backupSet) {
        synchronized (this.recentBackups) {
            this.recentBackups.put(backupSet, new Date());
        }
    }

    /**
     * Cleans normal recent backups older than a specific time 
     * {@code olderThan}. 
     */
    protected void cleanupRecentBackups(Date olderThan) {
        synchronized (this.recentBackups) {
            // Cleanup runs at most once per CLEANUP_INTERVAL_MS (60 s), whatever olderThan is. The
            // first call runs at once because nextCleanup starts at construction time.
            if (this.nextCleanup > System.currentTimeMillis()) return;

            // Copy the keys to a temporary array to avoid concurrent modification
            BackupSetId[] recent = this.recentBackups.keySet().toArray(new BackupSetId[this.recentBackups.size()]);
            for (BackupSetId id: recent) {
                final Date time = this.recentBackups.get(id);
                if (time != null && time.before(olderThan)) {
                    this.recentBackups.remove(id);
                }
            }

            this.nextCleanup = System.currentTimeMillis() + CLEANUP_INTERVAL_MS;
        }
    }

    /**
     * Used from a callback after a task exits.
     * It gives the scheduler a chance to see the recent backup
     * so it won't including it immediately in a new batch.
     */
    protected void waitForScheduler() throws InterruptedException {
        synchronized (this.recentBackups) {
            // Handshake with run(). The caller counts itself as waiting, then polls every 100 ms
            // for up to 5 s until the scheduler loop resets the count to zero. One reset releases
            // every waiter at once.
            this.waiting++;
        }
        long timeout =System.currentTimeMillis()+SCHEDULE_CHECK_INTERVAL_MS;
        while (timeout > System.currentTimeMillis()) {
            Thread.sleep(100);  // A need to rest at least for a small period to allow the scheduler to wake up
            synchronized(this.recentBackups) {
                if (this.waiting == 0) return;
            }
        }
        logger.warn("Task complete sync timed out");
    }


    @Override
    public void run() {
        long nextSchedule = System.currentTimeMillis();
        // Reset on every start, so a stopnow() made before the thread starts has no effect.
        stopFlag = false;
        // Local to this run, so attempt times are lost if the thread ends and run() is entered
        // again.
        final Map<BackupSetId, Date> lastScheduleAttemptTimes = new HashMap<BackupSetId, Date>(10); // Keeps scheduled backups from getting queued twice
        while (!stopFlag && !this.isInterrupted()) {
            try {
                sleep(500); // Sleep a bit between checks
                synchronized(this.recentBackups) {
                    if (this.waiting > 0) {
                        this.waiting = 0;
                        sleep(50); // try to allow the waiting one to get the monitor before we go on
                    }
                }
            } catch (IllegalMonitorStateException e) { /* don't care */ }
            catch (InterruptedException e) { 
                logger.error("Scheduler thread interrupted");
                return; 
            }

            // Between full checks the loop only serves the waitForScheduler handshake.
            if (nextSchedule > System.currentTimeMillis()) continue;
            // Set before the check, so even a check that throws is followed by a 5 s gap.
            nextSchedule = System.currentTimeMillis()+SCHEDULE_CHECK_INTERVAL_MS;

            try {
                final List<AbstractServiceTask> ready = new ArrayList<AbstractServiceTask>(10);  // Ready to be queued
                final Date now = new Date();
                final Date earliest = DateUtils.subtract(now, 0, 0, 5);

                this.cleanupRecentBackups(earliest);  // Clean up old recent backups not to waste memory

                final BackupSetId[] ids = manager.listBackupSets().list();
                for (BackupSetId id: ids) {
                    final BackupSetI set = manager.getBackupSetI(id);

                    // Non-default sets are skipped only when MULTIPLE_BACKUPSET_ALLOW is profiled
                    // and $UB gives false for it. Otherwise every set is considered.
                    if (!id.isDefaultBackupSet() && Shortcuts.$isProfiled(UserSetting.MULTIPLE_BACKUPSET_ALLOW) && !Shortcuts.$UB(UserSetting.MULTIPLE_BACKUPSET_ALLOW))
                        continue;  // Not allowed to back up more than one backup set

                    if (set.isQueuedOrBusyWithBackup()) continue;  // Not interested if in the queue or busy with backup already

                    final Schedule schedule = set.getSchedule();
                    if (schedule != null) {
                        final Date backupEventTime = schedule.lastScheduleTime(now);
                        // Epoch 0 means a set never attempted in this run is due for any past
                        // schedule event.
                        Date lastScheduleAttemptTime = lastScheduleAttemptTimes.containsKey(id) ? lastScheduleAttemptTimes.get(id) : new Date(0);

                        for (Date lastBackupTime : manager.getLastBackupTime(id).asSet()) {
                            // A recorded backup that is newer than the last attempt and still in
                            // the past moves the reference time forward.
                            if (lastBackupTime.before(now) && lastBackupTime.after(lastScheduleAttemptTime)) {
                                lastScheduleAttemptTime = lastBackupTime;
                            }
                        }

                        // Due when the latest schedule event is at or after the reference.
                        // Example: event 02:00 with last backup 01:00 is due. After a backup at
                        // 02:05, the set waits for the next event.
                        if (backupEventTime != null && !backupEventTime.before(lastScheduleAttemptTime)) {
                            lastScheduleAttemptTime = now;
                            // The attempt is recorded before the emptiness check. An empty set
                            // therefore skips this schedule event entirely rather than retrying
                            // it.
                            lastScheduleAttemptTimes.put(id, now);

                            if (!this.backupSetEmptyCache.get(id)) {
                                // Note that we do this only when checking backup sets scheduled for backup, since it
                                // adds a small overhead
                                set.setQueuedOrBusyWithBackup(true); // Setting it already here to eventually ease threading issues
                                final BackupTask task = new BackupTask(BackupTypeId.SCHEDULED_BACKUP, set, true, backupEventTime, applicationContext);
                                task.setAfterDoneListener(new ExitListener(this.afterTaskDoneListener));

                                // A set is never offered twice while the queue already holds its
                                // task.
                                if (!this.queue.contains(task)) {
                                    this.addRecentBackup(id);  // Add already, before it gets queued
                                    ready.add(task);
                                } else {
                                    logger.info("Backup task queue already contains a task for backup set "+set.getName());
                                }
                            }
                        }
                    }
                }

                // Queue up
                if (ready.size() == 0) continue;

                // Without the connection file, the whole batch of this round is dropped.
                File conset = Files.getFile(Files.CONNECTION_FILE);
                if (!conset.exists()) {
                    logger.error("[scheduler] no connection file");
                    continue;
                }

                // While disabled, ready tasks are still built but never offered.
                if (!this.disabled) {
                    Collections.sort(ready); // Sort ready list so highest priority tasks get added first

                    for (AbstractServiceTask task: ready) {
                        if (!this.queue.offer(task)) logger.warn("Task not accepted ("+task+")");
                    }
                } else {
                    logger.info("[scheduler] disabled");
                }
            } catch (Exception e) {
                // Any failure is logged and the loop carries on with the next check.
                logger.error(e);
                org.apache.log4j.Logger.getLogger(BackupScheduler.class).debug("Exception", e);
            }
        }
        logger.info("Scheduler terminated.");
    }


    public void setDisabled(boolean val) {
        this.disabled = val;
    }


    /**
     * Stops at next interval.
     */
    public void stopnow() {
        stopFlag = true;
    }

    /**
     * Marks the finished set as recently backed up. It then blocks the exiting task's thread for
     * up to 5 s until the scheduler loop has seen it, and only then forwards to the chained
     * listener, if there is one.
     */
    private class ExitListener implements TaskExitListener {
        private final TaskExitListener chain;
        public ExitListener(TaskExitListener chain) {
            this.chain = chain;
        }

        @Override
        public void onTaskExit(Task task) {
            if (task instanceof BackupTask) {
                final BackupSetId backupSet = ((BackupTask)task).getBackupSet().getId();
                addRecentBackup(backupSet);
                try { BackupScheduler.this.waitForScheduler(); } 
                catch (InterruptedException e) { /* don't care */ }
            }
            if (this.chain != null) this.chain.onTaskExit(task);
        }
    }
}
