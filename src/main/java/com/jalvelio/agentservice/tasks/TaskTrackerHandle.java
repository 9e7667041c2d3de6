/*
 * Pairs a tracked task with a mutable millisecond timestamp that is set at creation and later
 * refreshed by TaskTracker, which reads and writes it only while holding its map lock.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.util.exceptions.ArgumentNullException;

class TaskTrackerHandle {
    private final Task task;
    private long timeStamp;

    TaskTrackerHandle(Task task) {
        if(task == null) {
            throw new ArgumentNullException("task");
        }

        this.task = task;
        this.timeStamp = System.currentTimeMillis();
    }

    Task getTask() {
        return task;
    }

    long getTimeStamp() {
        return timeStamp;
    }

    void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
