/*
 * Exposes task queries as string-returning remote calls. Each method answers "" to a null or empty
 * id, delegates to the result provider or the processor, and marshals status, result and log DTOs
 * to strings through the marshaller. Any exception is logged and turned into "", except that
 * cancelTask returns an error message and isTaskDone maps IllegalStateException to "false".
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.TaskObjectMarshaller;
import com.jalvelio.agentframework.tasks.TaskResultProvider;
import com.jalvelio.agentframework.tasks.TasksXmlRpc;
import com.jalvelio.agentframework.tasks.dto.TaskLogLevel;
import com.jalvelio.agentframework.tasks.dto.TaskLogPage;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskStatus;
import com.jalvelio.util.exceptions.ArgumentNullException;

import org.apache.log4j.Logger;

public class TasksXmlRpcImpl implements TasksXmlRpc {
    private static final Logger log = Logger.getLogger(TaskTracker.class);

    private TaskProcessor processor;
    private TaskResultProvider results;
    private TaskObjectMarshaller marshaller;

    public TasksXmlRpcImpl(TaskProcessor processor, TaskResultProvider results, TaskObjectMarshaller marshaller) {
        if(processor == null) {
            throw new ArgumentNullException("processor");
        }

        if(results == null) {
            throw new ArgumentNullException("results");
        }

        if(marshaller == null) {
            throw new ArgumentNullException("marshaller");
        }

        this.processor = processor;
        this.results = results;
        this.marshaller = marshaller;
    }


    public String getTaskResult(String taskTrackingId) {
        try {
            if (taskTrackingId == null || taskTrackingId.length() == 0) {
                return "";
            }

            TaskResult result = results.getTaskResult(taskTrackingId);
            if (result == null) {
                return "";
            }

            return marshaller.marshal(result);
        } catch (Exception e) {
            log.error("Error getting task result.", e);
            return "";
        }
    }

    public String getTaskErrorCode(String taskTrackingId) {
        try {
            if (taskTrackingId == null || taskTrackingId.length() == 0) {
                return "";
            }

            TaskResult result = results.getTaskResult(taskTrackingId);
            if (result == null) {
                return "";
            }

            // Gives "0" when the result carries no error, and otherwise the error's exit code as a
            // decimal string.
            return result.getError() == null ? "0" : "" + result.getError().getExitCode();
        } catch (Exception e) {
            log.error("Error getting task result.", e);
            return "";
        }
    }

    public String isTaskDone(String taskTrackingId) {
        try {
            if (taskTrackingId == null || taskTrackingId.length() == 0) {
                return "";
            }

            // Gives "true" when a result exists, and "" for an unknown id or a null result.
            TaskResult result = results.getTaskResult(taskTrackingId);
            if(result != null) {
                return "true";
            }

            return "";

        } catch (IllegalStateException e) {
            return "false";
        } catch (Exception e) {
            log.error("Error getting task result.", e);
            return "";
        }
    }

    public String getTaskStatus(String taskTrackingId) {
        try {
            if (taskTrackingId == null || taskTrackingId.length() == 0) {
                return "";
            }

            TaskStatus status = results.getTaskStatus(taskTrackingId);
            if(status == null) {
                return "";
            }

            return marshaller.marshal(status);

        } catch (Exception e) {
            log.error("Error getting task status.", e);
            return "";
        }
    }

    public String getTaskLogMessages(String taskTrackingId, String level, int fromIndex, int limit) {
        try {
            if (taskTrackingId == null || taskTrackingId.length() == 0) {
                return "";
            }

            // An unrecognised level string or invalid indexes surface as exceptions, which end up
            // as "" below.
            TaskLogPage page = results.getTaskLogPage(taskTrackingId, TaskLogLevel.fromValue(level), fromIndex, limit);

            return marshaller.marshal(page);
        } catch (Exception e) {
            log.error("Error getting task logs.", e);
            return "";
        }
    }

    public String cancelTask(String taskTrackingId) {
        try {
            if (taskTrackingId == null || taskTrackingId.length() == 0) {
                return "";
            }

            // The processor's own reply string is returned unchanged.
            return processor.cancelTask(taskTrackingId);

        } catch (Exception e) {
            log.error("Error cancelling task.", e);
            return "Error cancelling task";
        }
    }
}
