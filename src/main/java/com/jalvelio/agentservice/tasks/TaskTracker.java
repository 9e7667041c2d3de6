/*
 * Keeps an in-memory registry of tasks keyed by generated tracking ids, answers status, result and
 * log-page queries about them, and prunes the registry with two scheduled jobs. trackTask
 * registers a task and returns its id. getTask looks the task up and can refresh the handle's
 * timestamp; the status, result and log queries all go through it. Every read or change of the map
 * happens while synchronized on the map itself. doMaintenance takes finished tasks whose timestamp
 * is older than the time-to-live out of the map under that lock, then deletes their streams and
 * runs their cleanup outside it, while doDataMaintenance hands the data store a snapshot of the
 * current ids.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskDataStore;
import com.jalvelio.agentframework.tasks.TaskResultProvider;
import com.jalvelio.agentframework.tasks.TaskState;
import com.jalvelio.agentframework.tasks.dto.TaskLogEntry;
import com.jalvelio.agentframework.tasks.dto.TaskLogLevel;
import com.jalvelio.agentframework.tasks.dto.TaskLogPage;
import com.jalvelio.agentframework.tasks.dto.TaskProgress;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskStatus;
import com.jalvelio.agentframework.tasks.dto.TaskStatusActive;
import com.jalvelio.agentframework.tasks.dto.TaskStatusCompleted;
import com.jalvelio.agentframework.tasks.dto.TaskStatusList;
import com.jalvelio.agentframework.tasks.dto.TaskStatusListEntry;
import com.jalvelio.agentframework.tasks.dto.TaskStatusQueued;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;

public class TaskTracker implements TaskResultProvider {
    private static final Logger log = Logger.getLogger(TaskTracker.class);

    /**
     * Guarded by synchronizing on this map object; keys are the ids built in trackTask and values
     * hold the task with its last-touched time.
     */
    private final Map<String, TaskTrackerHandle> trackingIdToTaskMap = new HashMap<>();
    /**
     * How long a finished task may sit untouched before doMaintenance drops it; removeStaleTasks
     * also adds it to the current time when asking the store about active streams.
     */
    private final int timeToLiveMillis;
    private final TaskDataStore dataRepo;
    /**
     * Numeric suffix of the most recently issued id, seeded with the construction time in
     * milliseconds.
     */
    private long lastIndexForTaskId;

    public TaskTracker(int timeToLiveMillis, TaskDataStore dataRepo) {
        if (dataRepo == null) {
            throw new ArgumentNullException("dataRepo");
        }

        this.timeToLiveMillis = timeToLiveMillis;
        this.dataRepo = dataRepo;
        this.lastIndexForTaskId = System.currentTimeMillis();
    }



    // returns null if it does not exist
    Task getTask(String trackingId, boolean resetTTL) {
        if(trackingId == null) {
            throw new ArgumentNullException("trackingId");
        }

        synchronized (trackingIdToTaskMap) {
            TaskTrackerHandle h = trackingIdToTaskMap.get(trackingId);
            if (h == null) {
                return null;
            }

            // Staleness is measured from this timestamp, so refreshing it postpones removal;
            // getTaskStatusList passes false so that merely listing tasks does not keep finished
            // ones alive.
            if (resetTTL) {
                h.setTimeStamp(System.currentTimeMillis());
            }

            return h.getTask();
        }
    }

    // creates a tracker for this task and returns the tracking id
    String trackTask(Task task) {
        if (task == null) {
            throw new ArgumentNullException("task");
        }

        String instanceId;
        synchronized (trackingIdToTaskMap) {
            // Taking the larger of last+1 and the clock keeps suffixes strictly increasing even
            // within one millisecond or if the clock steps back: last 1000 and now 1000 gives
            // 1001, a second call at 1000 gives 1002, and a call at 5000 gives 5000.
            lastIndexForTaskId = Math.max(lastIndexForTaskId + 1, System.currentTimeMillis());
            // A task of class ExportTask with suffix 1001 gets the id "ExportTask-1001".
            instanceId = String.format("%s-%d", task.getClass().getSimpleName(), lastIndexForTaskId);

            TaskTrackerHandle taskHandle = new TaskTrackerHandle(task);
            trackingIdToTaskMap.put(instanceId, taskHandle);
        }

        return instanceId;
    }

    public TaskStatusList getTaskStatusList() {
        TaskStatusList statusList = new TaskStatusList();

        synchronized (trackingIdToTaskMap) {
            // Iterates a sorted copy of the keys; getStatus re-enters the same monitor through
            // getTask, which Java's reentrant locks allow while this block holds it.
            SortedSet<String> sortedSet = new TreeSet<>(trackingIdToTaskMap.keySet());
            for (String id: sortedSet) {
                TaskStatus status = getStatus(id, false);
                if (status == null) continue;

                TaskStatusListEntry entry = new TaskStatusListEntry();
                entry.setId(id);
                entry.setTaskStatus(status);

                statusList.getTasks().add(entry);
            }
        }

        return statusList;
    }

    @Override
    public TaskStatus getTaskStatus(String taskTrackingId) {
        return getStatus(taskTrackingId, true);
    }

    /**
     * Maps the task's state to one of three status shapes; unknown ids give null, which callers
     * pass on instead of throwing.
     */
    private TaskStatus getStatus(String taskTrackingId, boolean resetTTL) {

        Task task = getTask(taskTrackingId, resetTTL);
        if (task == null) {
            return null;
        }

        TaskStatus status = new TaskStatus();

        switch (task.getTaskState()) {
            case DONE:
                TaskStatusCompleted completed = new TaskStatusCompleted();

                status.setValue(completed);
                break;

            case READY:
                TaskStatusQueued queued = new TaskStatusQueued();

                status.setValue(queued);
                break;

            // A running task reports two progress bars, overall and sub-task, each with a minimum
            // of zero.
            case RUNNING:
                TaskStatusActive active = new TaskStatusActive();
                TaskProgress allProgress = new TaskProgress();

                allProgress.setMinimum(0);
                allProgress.setMaximum(task.getTaskProgressMax());
                allProgress.setPosition(task.getTaskProgressValue());
                allProgress.setMessage(task.getTaskMessage());

                active.setAllProgress(allProgress);

                TaskProgress subProgress = new TaskProgress();
                subProgress.setMinimum(0);
                subProgress.setMaximum(task.getSubTaskProgressMax());
                subProgress.setPosition(task.getSubTaskProgressValue());
                subProgress.setMessage(task.getSubTaskDescription());

                active.setSubProgress(subProgress);

                status.setValue(active);
                break;

            // Any TaskState other than DONE, READY or RUNNING throws instead of producing a
            // status.
            default:
                throw new IllegalStateException("Unknown task state: " + task.getTaskState());
        }

        return status;
    }

    // call only after "done" is true
    @Override
    public TaskResult getTaskResult(String taskTrackingId) {
        // Returns null for an unknown id and throws IllegalStateException while the task is READY
        // or RUNNING; isTaskDone in TasksXmlRpcImpl reads that exception as "false".
        Task task = getTask(taskTrackingId, true);
        if (task == null) {
            return null;
        }

        if (task.getTaskState() == TaskState.DONE) {
            return task.getTaskResult();
        }

        throw new IllegalStateException("The task is not finished");
    }

    @Override
    public TaskLogPage getTaskLogPage(String taskTrackingId, TaskLogLevel level, int indexFrom, int limit) {
        if(indexFrom < 0) {
            throw new IllegalArgumentException("indexFrom must be non-negative");
        }

        if(limit <= 0) {
            throw new IllegalArgumentException("limit must be positive");
        }

        // Unlike the status and result queries, an unknown id throws here rather than returning
        // null.
        Task task = getTask(taskTrackingId, true);
        if (task == null) {
            throw new IllegalStateException("The task does not exist");
        }

        TaskLogPage page = new TaskLogPage();
        // A queued task has no log yet, so the page is empty with both indexes set to -1.
        if (task.getTaskState() == TaskState.READY) {
            page.setFirstEntryIndex(-1);
            page.setLastEntryIndex(-1);
            return page;
        }

        int logMsgCount = task.getTaskProgressLogMsgCount();
        // When indexFrom is at or past the end, the page is empty and both indexes equal the
        // message count: with 5 messages and indexFrom 7, both are 5.
        if(logMsgCount <= indexFrom) {
            page.setFirstEntryIndex(logMsgCount);
            page.setLastEntryIndex(logMsgCount);
            return page;
        }

        List<TaskLogEntry> entries = page.getEntries();

        // Each log line starts with a two-character prefix, "M:", "W:" or "E:", which is stripped
        // from the message; lines with other prefixes never become entries.
        List<String> logs = task.getTaskProgressLog();

        if(indexFrom > 0) {
            // Skipping the first indexFrom lines keeps lastIndex equal to each line's absolute
            // position in the full log.
            logs = logs.subList(indexFrom, logs.size());
        }

        int firstIndex = -1;
        // Starts one before indexFrom so the increment at the top of the loop yields the current
        // line's absolute index.
        int lastIndex = indexFrom - 1;
        int count = 0;

        for(String s : logs) {
            lastIndex++;

            TaskLogEntry entry = new TaskLogEntry();

            // The fall-through makes INFO accept M, W and E lines, WARN accept W and E lines, and
            // ERROR accept only E lines. A line has one prefix, so it adds at most one entry. With
            // level WARN and lines "M:a", "W:b", "E:c" read from index 0, the entries are b and c,
            // firstIndex is 1 and lastIndex is 2.
            switch(level) {
                case INFO:
                    if(s.startsWith("M:")) {
                        entry.setLevel(TaskLogLevel.INFO);
                        entry.setMessage(s.substring(2));
                        entries.add(entry);

                        count++;

                        if(firstIndex == -1) {
                            firstIndex = lastIndex;
                        }
                    }

                // intentional fall-through
                case WARN:
                    if(s.startsWith("W:")) {
                        entry.setLevel(TaskLogLevel.WARN);
                        entry.setMessage(s.substring(2));
                        entries.add(entry);

                        count++;

                        if(firstIndex == -1) {
                            firstIndex = lastIndex;
                        }
                    }

                // intentional fall-through
                case ERROR:
                    if(s.startsWith("E:")) {
                        entry.setLevel(TaskLogLevel.ERROR);
                        entry.setMessage(s.substring(2));
                        entries.add(entry);

                        count++;

                        if(firstIndex == -1) {
                            firstIndex = lastIndex;
                        }
                    }

                    break;
            }


            // Checked after each line, so the scan stops once limit matching entries are
            // collected, and lastIndex is then the index of the last line read.
            if(count == limit) {
                break;
            }
        }

        page.setFirstEntryIndex( firstIndex == -1 ? lastIndex : firstIndex);
        page.setLastEntryIndex(lastIndex);

        return page;
    }

    public boolean isTrackingTask(String taskTrackingId) {
        synchronized (trackingIdToTaskMap) {
            TaskTrackerHandle h = trackingIdToTaskMap.get(taskTrackingId);
            return h != null;
        }
    }

    // remove a task from repository. Throw if task is not in ready state
    void removeTask(String taskTrackingId) {
        synchronized (trackingIdToTaskMap) {
            TaskTrackerHandle h = trackingIdToTaskMap.get(taskTrackingId);
            if (h == null) {
                return; // silently ignore
            }

            // Running and finished tasks cannot be withdrawn here; they leave the map only through
            // doMaintenance.
            if (h.getTask().getTaskState() != TaskState.READY) {
                throw new IllegalStateException("task must be in queued state");
            }

            trackingIdToTaskMap.remove(taskTrackingId);
        }
    }


    /**
     * Runs hourly (3,600,000 ms). Ids are copied under the lock, and the store is called after the
     * lock is released so its work does not block queries.
     */
    @Scheduled(fixedDelay = 3600000)
    void doDataMaintenance() {
        log.debug("Clean up of task data store started.");

        try {
            List<String> result = new LinkedList<>();

            synchronized (trackingIdToTaskMap) {
                for(Map.Entry<String, TaskTrackerHandle> entry: trackingIdToTaskMap.entrySet()) {
                    result.add(entry.getKey());
                }
            }

            dataRepo.maintainFor(result);
        }
        finally {
            log.debug("Clean up of task data store completed.");
        }
    }

    /**
     * Runs 30 seconds after the previous run ends.
     */
    @Scheduled(fixedDelay = 30000)
    void doMaintenance() {
        log.trace("Clean up of stale tasks started.");

        try {

            final Map<String, TaskTrackerHandle> oldTasks;
            synchronized (trackingIdToTaskMap) {
                oldTasks = removeStaleTasks();
            }

            // Let the tasks do cleanup without holding the sync object lock
            for(Map.Entry<String, TaskTrackerHandle> mapEntry: oldTasks.entrySet()) {
                TaskTrackerHandle h = mapEntry.getValue();

                Task task = h.getTask();
                try {
                    log.debug(String.format("Cleaning up task [%s]", task.getClass().getSimpleName()));

                    // Each task's streams are deleted before its own cleanup runs. A failure is
                    // logged, and the loop moves on to the remaining tasks.
                    dataRepo.deleteStreams(mapEntry.getKey());

                    task.doTaskCleanup();
                }
                catch(Exception ex) {
                    log.error(String.format("Error doing cleanup for task [%s]", task.getClass().getSimpleName()), ex);
                }
            }
        } finally {
            log.trace("Clean up of stale tasks completed.");
        }
    }

    //
    // Must be called holding the lock on trackingIdToTaskMap
    //
    private Map<String, TaskTrackerHandle> removeStaleTasks() {
        long now = System.currentTimeMillis();

        Iterator<Map.Entry<String, TaskTrackerHandle>> it = trackingIdToTaskMap.entrySet().iterator();

        Map<String, TaskTrackerHandle> result = new HashMap<>();

        while(it.hasNext()) {
            Map.Entry<String, TaskTrackerHandle> entry = it.next();
            TaskTrackerHandle taskHandle = entry.getValue();

            // Unfinished tasks get a fresh timestamp on every pass, so the time-to-live
            // effectively counts from about when the task finished, not from when it was created.
            if(taskHandle.getTask().getTaskState() != TaskState.DONE) {
                // still queued or running
                taskHandle.setTimeStamp(now);
                continue;
            }

            // With a time-to-live of 60000 and a timestamp of 0, a task is kept at now 60000 and
            // removed at now 60001.
            if( now - taskHandle.getTimeStamp() <= timeToLiveMillis) {
                // not stale yet
                continue;
            }

            // A stream the store reports as active up to now plus the time-to-live keeps the task
            // and restarts its clock.
            if(dataRepo.hasActiveStream(entry.getKey(), now + timeToLiveMillis)) {
                // do not clean up just yet
                taskHandle.setTimeStamp(now);
                continue;
            }

            // Removing through the iterator avoids a ConcurrentModificationException that
            // map.remove would cause during this loop.
            it.remove();

            result.put(entry.getKey(), taskHandle);
        }

        return result;
    }

}
