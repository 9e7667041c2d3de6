package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.logging.AbstractFileLogger;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;

import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

/**
 * This class facilitates communication tasks with the SP, while also allowing pre-processing and post-processing when necessary. The
 * idea is to create a descendant that hosts an actual {@link SimpleLbpCommand} and overrides {@link #onPreComms()}, {@link
 * #onCommsOk(Object)} and/or {@link #onCommsError(ErrorResponse)}.
 *
 * <p>The descendant must be annotated with a single {@link TaskId} annotation to define a context on the task executor's queue.</p>
 *
 * <p>The annotation {@link TaskPriority} may be ommited to keep the default priority.</p>
 *
 */
public abstract class AbstractCommsTask extends AbstractServiceTask {
    private static final Logger log = Logger.getLogger(AbstractCommsTask.class);

    /**
     * Codes 20 to 29 belong to this class; descendants start at ERROR_DERIVED_CUSTOM_START.
     */
    public static final int ERROR_DURING_PRE_COMMS = 20;
    public static final int ERROR_DURING_COMMS = 21;
    public static final int ERROR_DURING_COMMS_OK = 22;
    public static final int ERROR_INTERNAL_COMMS = 23;
    public static final int ERROR_PRE_COMMS_INTERRUPTED = 24;
    public static final int ERROR_COMMS_OK_INTERRUPTED = 25;
    public static final int ERROR_COMMS_LOG_HAVE_ERRORS = 26;

    /** first error to use by descendant classes */
    protected static final int ERROR_DERIVED_CUSTOM_START = 30;

    private final SimpleLbpCommand delegate;

    /**
     * This is volatile because the progress getters read it from other threads while doTask runs.
     */
    private transient volatile boolean commsBusy = false;
    /**
     * This counts prlogErr calls on the task's logger. Any nonzero value makes wasTaskSuccessful
     * return false.
     */
    private int getLogErrorCount;
    /**
     * This stays null until the delegate has run. It can still be null when the runtime-exception
     * handler reads it.
     */
    private ErrorResponse commsErrorResponse;
    private com.jalvelio.agentframework.logging.Logger logger;

    /**
     * Constructs a comms task with the given delegate to handle the actual processing.
     *
     * @param commsCommand the actual comms command to execute.
     */
    public AbstractCommsTask(SimpleLbpCommand commsCommand) {
        // Progress figures are copied from the command at construction, so commsCommand must not
        // be null.
        super(commsCommand.getTotalProgress(), commsCommand.getCurrentProgress(), 999);
        delegate = commsCommand;

        getLogErrorCount = 0;

        TaskId serviceTaskId = getClass().getAnnotation(TaskId.class);
        // A missing TaskId annotation makes construction fail, so no untagged task can reach the
        // executor.
        if (serviceTaskId == null) {
            throw new IllegalArgumentException("Descendants of " + AbstractCommsTask.class.getSimpleName() + " need to declare the class annotation " + TaskId.class
                    .getSimpleName());
        } else {
            taskId = serviceTaskId.value();
        }

        TaskPriority priorityAnnotation = getClass().getAnnotation(TaskPriority.class);
        // Without the annotation, the priority stays at the 999 passed to super.
        if (priorityAnnotation != null)
            priority = priorityAnnotation.value();
    }

    /**
     * doTask captures this logger when it starts, so a later call affects only the next run.
     */
    public void setLogger(com.jalvelio.agentframework.logging.Logger logger) {
        this.logger = logger;
    }

    /**
     * @return the actual comms command delegate that is executed by this task.
     */
    public SimpleLbpCommand getDelegate() {
        return delegate;
    }

    /**
     * Convenience method for retrieving the comms request.
     *
     * @return the comms request.
     */
    protected LbpRequest getCommsRequest() {
        return delegate.getRequest();
    }

    /**
     * The task processing invokes {@link #onPreComms()} before and {@link #onCommsOk(Object)} after the command is executed. If
     * {@link #onPreComms()} fails then comms won't be attempted at all.
     *
     * @see com.jalvelio.agentframework.tasks.TaskToExecute#doTask()
     */
    public final void doTask() {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Starting Comms task %d [%s]", taskId, getClass().getSimpleName()));
        }

        // With a null logger, messages go to log4j and to this task's progress log.
        LoggerImpl loggerImpl = new LoggerImpl(logger);
        delegate.setLogger(loggerImpl);

        try {
            try {
                onPreComms();
            } catch (InterruptedException | InterruptedIOException ex) {
                // The interrupt flag is restored so the executor thread still sees the
                // interruption.
                Thread.currentThread().interrupt();
                log.error("Pre Comms handler interrupted", ex);
                setTaskMessage("Pre Comms handler interrupted");
                errorCode = ERROR_PRE_COMMS_INTERRUPTED;
            } catch (Exception ex) {
                log.error("Error while executing Pre Comms handler", ex);
                errorCode = ERROR_DURING_PRE_COMMS;
                setTaskMessage("Error: " + ex.getMessage());
            }

            // Any pre-comms failure stops here. The delegate never runs and onCommsError is not
            // called.
            if (errorCode != 0)
                return;

            try {
                // The flag is raised only around the delegate, so the progress getters switch to
                // its figures only during comms. The finally block clears it even if the delegate
                // throws.
                commsBusy = true;
                delegate.doTask();
            } finally {
                commsBusy = false;
            }

            // A nonzero comms error code routes to onCommsError and skips onCommsOk.
            commsErrorResponse = delegate.getError();
            if (commsErrorResponse.getErrorCode() != 0) {
                errorCode = ERROR_DURING_COMMS;
                invokeCommsErrorHandler(commsErrorResponse);
                return;
            }

            try {
                onCommsOk(delegate.getResponse());
            } catch (InterruptedException | InterruptedIOException ex) {
                Thread.currentThread().interrupt();
                log.error("Comms OK handler interrupted", ex);
                setTaskMessage("Comms OK handler interrupted");
                errorCode = ERROR_COMMS_OK_INTERRUPTED;
            } catch (Exception ex) {
                log.error("Error while executing Comms OK handler", ex);
                setTaskMessage("Error while executing Comms OK handler: " + ex.getMessage());
                errorCode = ERROR_DURING_COMMS_OK;
            }
        } catch (RuntimeException ex) {
            errorCode = ERROR_INTERNAL_COMMS;
            loggerImpl.prlogErr("Runtime exception while executing task");
            setTaskMessage("Runtime exception while executing task: " + ex.getMessage());
            invokeCommsErrorHandler(commsErrorResponse);
            throw ex;
        }
    }

    /**
     * A generic message is set first so onCommsError can replace it. Handler exceptions are logged
     * and never propagate, so the original error code and exception stand.
     */
    private void invokeCommsErrorHandler(ErrorResponse error) {
        try {
            setTaskMessage("Error during comms with SP");
            onCommsError(error);
        } catch (InterruptedException | InterruptedIOException ex) {
            Thread.currentThread().interrupt();
            log.error("Comms error handler interrupted", ex);
        } catch (Exception ex) {
            log.error("Error while executing comms error handler", ex);
        }
    }

    /**
     * This method is invoked by the {@link #doTask()} method prior to executing the actual comms by the delegate command. This method is
     * to be overridden by descendants. Overridden methods may throw an Exception to prevent the actual comms command from being
     * executed.
     *
     * <p>If an Exception is thrown the comms will not be attempted and {@link #onCommsError(ErrorResponse)} will not be called.</p>
     *
     */
    protected void onPreComms() throws Exception {

    }

    /**
     * This method is invoked by the {@link #doTask()} method if the delegate comms command has been executed successfully.
     *
     * @param commsResponse the actual comms response object that is being passed back.
     */
    protected void onCommsOk(Object commsResponse) throws Exception {

    }

    /**
     * This method is invoked by the {@link #doTask()} method if an error has occured while executing the delegate comms command, or when a
     * runtime exception is thrown during task processing.
     *
     */
    protected void onCommsError(ErrorResponse error) throws Exception {

    }

    /**
     * This implementation returns true if and only if the comms command is being executed by {@link #doTask()}.
     */
    @Override
    public boolean isDisplaySubTaskProgress() {
        return commsBusy;
    }

    @Override
    public String getSubTaskDescription() {
        return (commsBusy ? delegate.getSubTaskDescription() : super.getSubTaskDescription());
    }

    @Override
    public int getSubTaskProgressMax() {
        return commsBusy ? delegate.getSubTaskProgressMax() : super.getSubTaskProgressMax();
    }

    @Override
    public int getSubTaskProgressValue() {
        return commsBusy ? delegate.getSubTaskProgressValue() : super.getSubTaskProgressValue();
    }

    @Override
    public float getSubTaskProgressPercentageComplete() {
        return commsBusy ? delegate.getSubTaskProgressPercentageComplete() : super.getSubTaskProgressPercentageComplete();
    }

    @Override
    public int getTaskTransactionState() {
        return delegate.getTaskTransactionState();
    }

    /**
     * This checks only the comms result and the logged-error count, not errorCode. It returns
     * false before comms has run.
     */
    public boolean wasTaskSuccessful() {
        return (commsErrorResponse != null) && (commsErrorResponse.getErrorCode() == 0) && (getLogErrorCount == 0);
    }

    /**
     * Cancels the task.
     *
     * <p>This method invokes {@link Thread#interrupt()}.</p>
     *
     */
    @Override
    public void cancelTask() {
        super.cancelTask();
    }

    /**
     * Without an alternate logger, messages go to log4j and to the progress log with the prefixes
     * "M:", "E:" and "W:". Errors are counted in either case.
     */
    private class LoggerImpl extends AbstractFileLogger {
        private final com.jalvelio.agentframework.logging.Logger alternateLog;

        LoggerImpl(com.jalvelio.agentframework.logging.Logger additionalLog) {
            super(null);
            alternateLog = additionalLog;
        }

        @Override
        public void prlog(String message) {
            if (alternateLog != null)
                alternateLog.prlog(message);
            else {
                AbstractCommsTask.log.info(message);
                AbstractCommsTask.this.progressLog.add("M:" + message);
            }
        }

        @Override
        public void prlogErr(String message) {
            ++getLogErrorCount;
            if (alternateLog != null)
                alternateLog.prlogErr(message);
            else {
                AbstractCommsTask.log.error(message);
                AbstractCommsTask.this.progressLog.add("E:" + message);
            }
        }

        @Override
        public void prlogWarn(String message) {
            if (alternateLog != null)
                alternateLog.prlogWarn(message);
            else {
                AbstractCommsTask.log.warn(message);
                AbstractCommsTask.this.progressLog.add("W:" + message);
            }
        }
    }

}
