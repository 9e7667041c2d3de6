/*
 * Exposes task tracking over HTTP under /tasks. The GET endpoints for the task list, a single
 * task's status, its result and a page of its log messages all delegate straight to the injected
 * TaskTracker. The cancel endpoint goes through TaskProcessor instead. Both collaborators arrive
 * through the constructor and are held in final fields, and the controller keeps no other state.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.tasks.dto.TaskLogLevel;
import com.jalvelio.agentframework.tasks.dto.TaskLogPage;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskStatus;
import com.jalvelio.agentframework.tasks.dto.TaskStatusList;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.agentservice.tasks.TaskTracker;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/tasks")
public class TasksController
{
    private static final Logger log = Logger.getLogger(TasksController.class);

    private final TaskTracker tracker;
    private final TaskProcessor taskProcessor;

    @Autowired
    public TasksController(TaskTracker tracker, TaskProcessor taskProcessor) {
        this.tracker = tracker;
        this.taskProcessor = taskProcessor;
    }

    @RequestMapping(method = RequestMethod.GET)
    public
    @ResponseBody
    TaskStatusList listTasks() {

        return tracker.getTaskStatusList();
    }

    @RequestMapping(value = "/{taskId}/result", method = RequestMethod.GET)
    public
    @ResponseBody
    TaskResult getTaskResult(@PathVariable String taskId) {

        return tracker.getTaskResult(taskId);
    }

    @RequestMapping(value = "/{taskId}/status", method = RequestMethod.GET)
    public
    @ResponseBody
    TaskStatus getTaskStatus(@PathVariable String taskId) {

        return tracker.getTaskStatus(taskId);
    }

    @RequestMapping(value = "/{taskId}/logs", method = RequestMethod.GET)
    public
    @ResponseBody
    TaskLogPage getTaskLogMessages(@PathVariable String taskId,
                                   @RequestParam(value = "level", defaultValue = "INFO") TaskLogLevel level,
                                   @RequestParam(value = "from", defaultValue = "0") int from,
                                   @RequestParam(value = "limit", defaultValue = "0") int limit) {

        // A limit of zero or less, including the default 0, means no cap and becomes
        // Integer.MAX_VALUE. For example, ?limit=50 passes 50 while ?limit=-1 passes
        // Integer.MAX_VALUE; level defaults to INFO and from to 0.
        return tracker.getTaskLogPage(taskId, level, from, limit <= 0 ? Integer.MAX_VALUE : limit);
    }

    /**
     * No HTTP method is given, so this mapping matches any method. The reply is a plain string:
     * empty for an empty id, otherwise whatever cancelTask returns, or a fixed error text.
     */
    @RequestMapping(value = "/{taskId}/cancel")
    public
    @ResponseBody
    String cancelTask(@PathVariable String taskId) {

        String ans;
        try {
            if (taskId == null || taskId.length() == 0) {

                ans = "";
            } else {
                ans = taskProcessor.cancelTask(taskId);
            }
        } catch (Exception e) {
            log.error("Error cancelling task.", e);
            ans = "Error cancelling task";
        }
        return ans;
    }
}
